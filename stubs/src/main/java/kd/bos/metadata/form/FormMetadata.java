// Stand-in for the platform's kd.bos.metadata.form.FormMetadata: a form's designer metadata.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final FormAp rootAp;

    public FormMetadata(FormAp rootAp) {
        this.rootAp = rootAp;
    }

    public FormAp getRootAp() {
        return rootAp;
    }
}
