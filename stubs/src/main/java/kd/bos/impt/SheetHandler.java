// Stand-in for the platform's kd.bos.impt.SheetHandler: only its parsed row is used.
package kd.bos.impt;

import java.util.Map;

public class SheetHandler {

    /** One row of a sheet: its 0-based number and its cell texts by 0-based column. */
    public static class ParsedRow {

        private final int rowNum;

        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
