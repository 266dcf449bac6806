// Stand-in for the host platform's ParameterShowParameter: opens a parameter form (provisional, engine).
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
}
