// Stand-in for the platform's kd.bos.metadata.form.FormMetadata: a form's designer metadata.
package kd.bos.metadata.form;

public class FormMetadata {

    private final FormAp rootAp;

    public FormMetadata(FormAp rootAp) {
        this.rootAp = rootAp;
    }

    public FormAp getRootAp() {
        return rootAp;
    }
}
