// Stand-in for the platform's kd.bos.nocode.ext.util.ComboItemUtils.
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.ext.constant.ValueMapItemVO;

public final class ComboItemUtils {

    private ComboItemUtils() {
    }

    public static List<ValueMapItemVO> buildComboItemsVO(List<ValueMapItem> items) {
        List<ValueMapItemVO> list = new ArrayList<>();
        for (ValueMapItem item : items) {
            list.add(new ValueMapItemVO(item.getValue(), item.getName().getLocaleValue()));
        }
        return list;
    }
}
