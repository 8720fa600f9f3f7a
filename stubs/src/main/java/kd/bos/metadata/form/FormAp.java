// Stand-in for the platform's kd.bos.metadata.form.FormAp: the root element of a form's designer metadata.
package kd.bos.metadata.form;

public class FormAp extends ControlAp<FormAp> {
}
