// Stand-in for the host platform's ReportShowParameter: opens a report form (provisional, engine).
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
