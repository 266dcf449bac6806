// Stand-in for the host platform's PhoneI18nValidator: checks a phone number (optional +country code and
// dash, then 5 to 15 digits; a mainland mobile number has 11 digits starting 1) (provisional, engine).
package kd.bos.permission.util;

public class PhoneI18nValidator {
    private final String errorMsg;

    public PhoneI18nValidator(String phone, boolean mobile) {
        String p = phone == null ? "" : phone.trim();
        boolean ok = p.matches("(\\+\\d{1,4}-?)?\\d{5,15}") && (!p.matches("\\d+") || !mobile || p.matches("1\\d{10}"));
        this.errorMsg = ok ? "" : "invalid phone number";
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
