// Stand-in for the platform's kd.bos.permission.nocode.model.Role: a role of a no-code app.
package kd.bos.permission.nocode.model;

public class Role {

    private String id;

    private String name;

    private String description;

    private String appId;

    private int sortCode;

    private boolean system;

    private AppUseTypeEnum appUseType = AppUseTypeEnum.CUSTOM;

    private AppManageTypeEnum appManageType = AppManageTypeEnum.NONE;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getSortCode() {
        return sortCode;
    }

    public void setSortCode(int sortCode) {
        this.sortCode = sortCode;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public AppUseTypeEnum getAppUseType() {
        return appUseType;
    }

    public void setAppUseType(AppUseTypeEnum appUseType) {
        this.appUseType = appUseType;
    }

    public AppManageTypeEnum getAppManageType() {
        return appManageType;
    }

    public void setAppManageType(AppManageTypeEnum appManageType) {
        this.appManageType = appManageType;
    }
}
