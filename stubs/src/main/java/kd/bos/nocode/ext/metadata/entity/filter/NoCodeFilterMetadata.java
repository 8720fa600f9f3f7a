// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata: the compare types by group.
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NoCodeFilterMetadata {

    private static final NoCodeFilterMetadata INSTANCE = new NoCodeFilterMetadata();

    private static final String PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.processor.";

    private final Map<String, CompareType> compareTypes = new LinkedHashMap<>();

    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    private NoCodeFilterMetadata() {
        add("10", "等于", "EQ", null);
        add("11", "不等于", "NQ", null);
        add("12", "包含", "CS", null);
        add("13", "不包含", "NC", null);
        add("14", "等于任意一个", "IN", null);
        add("15", "不等于任意一个", "NI", null);
        add("16", "大于", "BT", null);
        add("17", "大于等于", "BQ", null);
        add("18", "小于", "LT", null);
        add("19", "小于等于", "LQ", null);
        add("20", "为空", "EQ", null);
        add("21", "不为空", "NQ", null);
        add("30", "枚举等于", "IN", null);
        add("701", "当前用户", "EQ", PROCESSOR + "CurrentUserProcessor");
        groups.put("text", Arrays.asList("10", "11", "12", "13", "20", "21"));
        groups.put("number", Arrays.asList("10", "11", "16", "17", "18", "19", "20", "21"));
        groups.put("date", Arrays.asList("10", "11", "16", "17", "18", "19", "20", "21"));
        groups.put("combo", Arrays.asList("14", "15", "30", "20", "21"));
        groups.put("refbill", Arrays.asList("14", "15", "20", "21"));
        groups.put("user", Arrays.asList("14", "15", "701", "20", "21"));
        groups.put("org", Arrays.asList("14", "15", "20", "21"));
        groups.put("attachment", Arrays.asList("20", "21"));
        groups.put("image", Arrays.asList("20", "21"));
    }

    private void add(String id, String name, String operate, String className) {
        compareTypes.put(id, new CompareType(id, name, operate, className));
    }

    public static NoCodeFilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareTypeById(String id) {
        CompareType compareType = compareTypes.get(id);
        if (compareType == null) {
            throw new IllegalArgumentException("unknown compare type: " + id);
        }
        return new CompareType(compareType.getId(), compareType.getName(), compareType.getOperate(),
            compareType.getClassName());
    }

    public List<CompareType> getCompareTypes(String groupId) {
        List<CompareType> list = new ArrayList<>();
        for (String id : groups.getOrDefault(groupId, groups.get("text"))) {
            list.add(getCompareTypeById(id));
        }
        return list;
    }

    public List<CompareTypeDto> getCompareTypeDTOList(List<CompareType> types) {
        List<CompareTypeDto> list = new ArrayList<>();
        for (CompareType type : types) {
            list.add(new CompareTypeDto(type.getId(), type.getName(),
                !"20".equals(type.getId()) && !"21".equals(type.getId()) && type.getClassName() == null));
        }
        return list;
    }
}
