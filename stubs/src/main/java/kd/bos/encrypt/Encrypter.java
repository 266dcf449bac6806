// Stand-in for the host platform's Encrypter. The stand-in holds no keys: decrypt gives its text back as it
// was given (nothing hidden is decoded).
package kd.bos.encrypt;

public class Encrypter {
    public String decrypt(String text) {
        return text;
    }
}
