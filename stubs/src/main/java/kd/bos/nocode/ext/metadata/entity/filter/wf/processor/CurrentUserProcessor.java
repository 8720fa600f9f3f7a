// Stand-in for the platform's workflow compare-type processor "current user" (kd.bos.nocode.ext.metadata.entity.filter.wf.processor).
package kd.bos.nocode.ext.metadata.entity.filter.wf.processor;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterField;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;

public class CurrentUserProcessor {

    public String process(String fieldName, FilterField filterField, CompareType compareType, List<?> values) {
        return String.format("(%s = (%s))", fieldName, RequestContext.get().getCurrUserId());
    }
}
