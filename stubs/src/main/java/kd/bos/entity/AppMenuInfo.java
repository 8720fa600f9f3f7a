// Stand-in for the platform's kd.bos.entity.AppMenuInfo: the runtime view of an app menu.
package kd.bos.entity;

public class AppMenuInfo {

    private final String formId;

    private final String params;

    public AppMenuInfo(String formId, String params) {
        this.formId = formId;
        this.params = params;
    }

    public String getFormId() {
        return formId;
    }

    /** JSON of the menu's parameters, e.g. {"image": ...}. */
    public String getParams() {
        return params;
    }
}
