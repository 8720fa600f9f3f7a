// Stand-in for the platform's kd.bos.nocode.enums.ListSchemaHiddenEnum: who a list view is hidden from.
package kd.bos.nocode.enums;

public enum ListSchemaHiddenEnum {
    NONE, ALL
}
