// Stand-in for the host platform's MobileFormShowParameter: opens a mobile form (provisional, engine).
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
