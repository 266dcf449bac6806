// Stand-in for the host platform's ParameterShowParameter: shows a parameter form.
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
}
