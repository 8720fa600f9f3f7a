// Stand-in for the platform's kd.bos.form.FormMetadataCache: a no-code form's entity is the form itself.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
