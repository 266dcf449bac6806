// Stand-in for the host platform's IDCardCommonUtil: checks a resident ID card number (18 characters, the
// last a check digit over the first 17) (provisional, engine).
package kd.bos.permission.util;

public class IDCardCommonUtil {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECKS = "10X98765432";
    private final String errorMsg;

    public IDCardCommonUtil(String idCard) {
        this.errorMsg = check(idCard == null ? "" : idCard.trim().toUpperCase());
    }

    private static String check(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return "invalid ID card number";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECKS.charAt(sum % 11) == id.charAt(17) ? "" : "invalid ID card check digit";
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
