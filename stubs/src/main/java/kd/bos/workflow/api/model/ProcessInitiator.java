// Stand-in for the platform's kd.bos.workflow.api.model.ProcessInitiator: who started a process instance, and when.
package kd.bos.workflow.api.model;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

public class ProcessInitiator {

    private final Long id;

    private final LocaleString name;

    private final Date startTime;

    public ProcessInitiator(Long id, LocaleString name, Date startTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
    }

    public Long getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime;
    }
}
