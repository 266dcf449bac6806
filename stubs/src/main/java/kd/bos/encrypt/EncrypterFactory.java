// Stand-in for the host platform's EncrypterFactory.
package kd.bos.encrypt;

public class EncrypterFactory {
    public static Encrypter getAesEncrypter() {
        return new Encrypter();
    }
}
