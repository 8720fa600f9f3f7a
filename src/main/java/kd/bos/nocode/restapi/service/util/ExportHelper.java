/*
 * submit saves an export record, registers an in-memory Task and queues run on the pool. run
 * collects the ids from the data set, calls write for each chunk of at most FILE_MAX_ROWS ids, and
 * stores the uploaded paths and the final status through update. getProgress and cancel act on the
 * Task only while it is registered. update changes status under the Task's lock, so a canceled or
 * ended job never changes again.
 */
package kd.bos.nocode.restapi.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.vo.ExportConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 列表导出：在线程池中按数据集的顺序把表单数据写成 Excel（列表展示的值），上传到附件文件服务。
 * 任务记录 bos_nocode_export_record 保存状态与文件路径（urls），进度留在内存，任务结束即清除。
 */
public class ExportHelper {

    private static final Log log = LogFactory.getLog(ExportHelper.class);

    private static final String FORM_RECORD = "bos_nocode_export_record";

    private static final String STATUS = "status";

    /**
     * 每个文件的数据行数，Excel 一页至多 1048576 行
     */
    private static final int FILE_MAX_ROWS = 1000000;

    /**
     * Number of ids fetched per load call and of rows SXSSF keeps in memory; it is also the step
     * at which cancellation is checked and progress updated.
     */
    private static final int BATCH_SIZE = 1000;

    private static final ExecutorService POOL = ThreadPools.newCachedExecutorService("NoCode-Export-Thread", 2, 4);

    /**
     * 未结束的任务
     */
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();

    private Supplier<DataSet> dataSetBuilder;

    /**
     * Codes are stored as text in the record's status field; find maps a code back and gives null
     * for an unknown one.
     */
    public enum TaskStatus {
        waiting(0), running(1), finished(2), failed(3), canceled(4);

        private final int code;

        TaskStatus(int code) {
            this.code = code;
        }

        public static TaskStatus find(int code) {
            for (TaskStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return null;
        }
    }

    private static final class Task {

        /**
         * Fraction written so far, set by write after each batch without locking.
         */
        private volatile double progress;

        /**
         * 在任务对象的锁下改变
         */
        private volatile TaskStatus status = TaskStatus.waiting;
    }

    /**
     * 数据集给出要导出的数据的 id，按导出的顺序
     */
    public void setDataSetBuilder(Supplier<DataSet> dataSetBuilder) {
        this.dataSetBuilder = dataSetBuilder;
    }

    /**
     * 建立任务记录并开始导出
     *
     * @return 任务 id
     */
    public String submit(ExportConfig config) {
        // The record is saved first because its primary key becomes the task id returned to the
        // caller; urls starts as an empty JSON array.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(FORM_RECORD);
        record.set("formid", config.getFormId());
        record.set(STATUS, String.valueOf(TaskStatus.waiting.code));
        record.set("urls", "[]");
        SaveServiceHelper.save(new DynamicObject[]{record});
        String taskId = record.getPkValue().toString();
        Task task = new Task();
        // The task is registered before queuing, so getProgress and cancel work at once and run's
        // final remove always follows this put.
        TASKS.put(taskId, task);
        // Copied to a local so the queued job keeps the builder set at submit time; a later
        // setDataSetBuilder affects only later submits.
        Supplier<DataSet> builder = dataSetBuilder;
        POOL.execute(() -> run(taskId, task, config, builder));
        return taskId;
    }

    /**
     * 导出进度 0..1（不到 1），任务不存在或已结束为 0
     */
    public static double getProgress(String taskId) {
        Task task = taskId == null ? null : TASKS.get(taskId);
        return task == null ? 0 : task.progress;
    }

    /**
     * 取消等待中或导出中的任务
     *
     * @return 是否取消了
     */
    public static boolean cancel(String taskId) {
        Task task = taskId == null ? null : TASKS.get(taskId);
        // Only a waiting or running task can be canceled; the canceled status is saved to the
        // record at once, and a running export stops at its next batch check.
        return task != null && update(taskId, task, TaskStatus.canceled, null);
    }

    private static void run(String taskId, Task task, ExportConfig config, Supplier<DataSet> builder) {
        try {
            // This fails when the task was canceled while queued, so the job ends without reading
            // data.
            if (!update(taskId, task, TaskStatus.running, null)) {
                return;
            }
            List<Object> ids = new ArrayList<>();
            // All ids are read into memory and the data set is closed before any file is written.
            try (DataSet dataSet = builder.get()) {
                dataSet.forEach(row -> ids.add(row.get("id")));
            }
            List<String> paths = new ArrayList<>();
            // The second condition writes one file even for zero ids, giving a header-only file;
            // 2,500,000 ids give three files starting at 0, 1,000,000 and 2,000,000.
            for (int from = 0; from < ids.size() || paths.isEmpty(); from += FILE_MAX_ROWS) {
                String path = write(taskId, task, config, ids, from, paths.size() + 1);
                // null means the task was canceled during writing; the record already holds the
                // canceled status.
                if (path == null) {
                    return;
                }
                paths.add(path);
            }
            // If cancel took the lock after the last batch, this returns false and the record
            // stays canceled.
            update(taskId, task, TaskStatus.finished, paths);
        } catch (Exception e) {
            log.error("导出失败:" + taskId, e);
            // Any exception marks the job failed unless it was already canceled.
            update(taskId, task, TaskStatus.failed, null);
        } finally {
            TASKS.remove(taskId);
        }
    }

    /**
     * 改变任务状态，已取消或已结束的任务不再改变
     */
    private static boolean update(String taskId, Task task, TaskStatus status, List<String> paths) {
        // The lock makes the check and the change one step, so a cancel and a finish cannot both
        // take effect.
        synchronized (task) {
            if (task.status != TaskStatus.waiting && task.status != TaskStatus.running) {
                return false;
            }
            task.status = status;
            // The record is reloaded and saved on each change; urls is written only when paths are
            // given, which only the finished update does.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskId, FORM_RECORD);
            record.set(STATUS, String.valueOf(status.code));
            if (paths != null) {
                record.set("urls", JSON.toJSONString(paths));
            }
            SaveServiceHelper.update(record);
            return true;
        }
    }

    /**
     * 从第 from 行起写一个文件并上传
     *
     * @return 文件路径，任务取消时为 null
     */
    private static String write(String taskId, Task task, ExportConfig config, List<Object> ids, int from, int fileNo)
            throws IOException {
        // Columns follow colSeq; select holds the same names without duplicates for the value
        // conversion.
        List<String> cols = config.getColSeq();
        Set<String> select = new LinkedHashSet<>(cols);
        int to = Math.min(ids.size(), from + FILE_MAX_ROWS);
        File temp = File.createTempFile("nocode-export-", ".xlsx");
        // The streaming workbook keeps BATCH_SIZE rows in memory and flushes older ones to its own
        // temporary files, which dispose removes.
        SXSSFWorkbook wb = new SXSSFWorkbook(BATCH_SIZE);
        try {
            // The sheet name is the form name made valid for Excel; row 0 holds the column
            // captions.
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(config.getFormName()));
            Row head = sheet.createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(config.getCaption(cols.get(c)));
            }
            int rowIndex = 1;
            // Batches cover this file's range of ids from "from" up to but not including "to",
            // BATCH_SIZE ids at a time; cancellation is checked before each batch.
            for (int start = from; start < to; start += BATCH_SIZE) {
                if (task.status == TaskStatus.canceled) {
                    return null;
                }
                List<Object> batch = ids.subList(start, Math.min(to, start + BATCH_SIZE));
                Map<Object, DynamicObject> objects = new HashMap<>();
                // Records are keyed by primary key so rows are written in the data set's id order,
                // not the load order.
                for (DynamicObject object : BusinessDataServiceHelper.load(config.getFormId(),
                        "id," + String.join(",", cols), new QFilter[]{new QFilter("id", "in", batch)})) {
                    objects.put(object.getPkValue(), object);
                }
                for (Object id : batch) {
                    DynamicObject object = objects.get(id);
                    // An id with no loaded record is skipped, so a file can have fewer rows than
                    // ids.
                    if (object == null) {
                        continue;
                    }
                    Map<String, Object> values = PropertyHandleUtil.toMap(id, config.getFormId(), "$", object, select, true);
                    Row row = sheet.createRow(rowIndex++);
                    for (int c = 0; c < cols.size(); c++) {
                        // The converted values are keyed by column name, and each cell takes the
                        // value of its column.
                        setCellValue(row.createCell(c), values.get(cols.get(c)));
                    }
                }
                // 上传并记下文件后才算完成，进度在此之前不到 1
                task.progress = (double) (start + batch.size()) / (ids.size() + 1);
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                wb.write(out);
            }
            // Only files after the first get a suffix: Name.xlsx, Name_2.xlsx, Name_3.xlsx.
            String name = config.getFormName() + (fileNo > 1 ? "_" + fileNo : "") + ".xlsx";
            try (InputStream in = new FileInputStream(temp)) {
                // The file goes under /nocode/export/ and the task id; the upload's return value
                // is the path kept in urls.
                return FileServiceFactory.getAttachmentFileService()
                        .upload(new FileItem(name, "/nocode/export/" + taskId + "/" + name, in));
            }
        } finally {
            // Cleanup also runs on cancel or error; a temp file that cannot be deleted is only
            // logged.
            wb.dispose();
            wb.close();
            if (!temp.delete()) {
                log.warn("临时文件未删除:" + temp);
            }
        }
    }

    /**
     * Numbers become numeric cells and booleans boolean cells, null leaves the cell blank, and
     * anything else becomes text.
     */
    private static void setCellValue(Cell cell, Object value) {
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value != null) {
            cell.setCellValue(text(value));
        }
    }

    /**
     * 下拉取选项名称，引用取显示名称，多个值以逗号分隔
     */
    private static String text(Object value) {
        // Collections are converted element by element, recursively, so a list of two options
        // gives "A,B"; a map without name gives "".
        if (value instanceof ValueMapItemVO) {
            return ((ValueMapItemVO) value).getName();
        }
        if (value instanceof Map) {
            return Objects.toString(((Map<?, ?>) value).get("name"), "");
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ExportHelper::text).collect(Collectors.joining(","));
        }
        return Objects.toString(value, "");
    }
}
