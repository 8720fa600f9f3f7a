/*
 * Reads an uploaded xlsx held in the temporary file cache, either to list its sheet names or to
 * build preview data for one sheet. For preview, a cached JSON result keyed by URL, sheet and
 * header position is reused when present. Otherwise the file is copied to a local temp file and
 * opened once as a full workbook, to collect merged regions and to upload embedded pictures into
 * ctx. It is then opened again as a package and the chosen sheet is streamed through a SAX parser
 * into CustomSheetHandler. Every failure is logged and rethrown as a KDBizException with one
 * generic message, and the packages are reverted and the temp file deleted.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 自定义标准引入excel数据获取
 */
public class NoCodeExcelReader {

    private static Log log = LogFactory.getLog(NoCodeExcelReader.class);

    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";

    /**
     * Must stay identical to the constant in CustomSheetHandler, which writes the entry this class
     * reads.
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";

    private static final String READ_ERROR = "读取Excel文件失败";

    /**
     * Shares its region name with CustomSheetHandler.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

    /**
     * 获取标准引入excel的SheetName
     *
     * @param url 临时文件URL
     * @return
     */
    public static List<String> getSheetName(String url) {
        //请求文件缓存
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Streams the workbook's sheet list through XSSFReader without loading cell data; sheets
        // whose name is blank are left out.
        InputStream in = tempFileCache.getInputStream(url);
        OPCPackage pkg = null;
        try {
            pkg = OPCPackage.open(in);
            XSSFReader r = new XSSFReader(pkg);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            List<String> sheetNames = new LinkedList<>();
            while (sheets.hasNext()) {
                sheets.next();
                if (StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            return sheetNames;
        } catch (Exception e) {
            log.error(e);
            // Any failure, including a file that is not an xlsx package, reaches the caller only
            // as this generic error; the cause is only logged.
            throw new KDBizException(READ_ERROR);
        } finally {
            // 不保存，直接关闭
            if (pkg != null) {
                // revert closes the package without writing changes back to its source.
                pkg.revert();
            }
            if (in != null) {
                FileSecurityUtil.safeClose(in);
            }
        }
    }

    /**
     * 读取excel表格内数据,并组装成前端所需数据保存至cache
     *
     * @param url                文件URL
     * @param sheetName
     * @param customSheetHandler
     * @param ctx
     */
    public static void getPreviewData(String url, String sheetName, CustomSheetHandler customSheetHandler,
            CustomImportContext ctx) {
        // Built from the url and sheetName arguments plus ctx's row and column, the same pieces
        // CustomSheetHandler.endDocument uses with ctx's own URL and sheet name.
        String cacheDataStr = (String) cache.get(
                url + PREVIEW_DATA + sheetName + "_row_" + ctx.getRow() + "_col_" + ctx.getCol());

        if (cacheDataStr != null) {
            Map<String, List<ExcelRowMappingInformation>> cacheData = (Map<String, List<ExcelRowMappingInformation>>) SerializationUtils.fromJsonString(
                    cacheDataStr, Map.class);
            // On a cache hit the file is not read again; the handler only repages the cached data
            // into ctx.
            customSheetHandler.createPreviewData(cacheData);
            return;
        }
        //请求文件缓存
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        File tempFile = null;
        Workbook wb = null;
        OPCPackage pkg = null;
        try {
            log.info("get file available is:" + in.available());
            // The cache stream can be read only once, but both XSSFWorkbook and OPCPackage.open
            // need to read the content, so it is copied to a local file that both can open.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            FileUtils.copyInputStreamToFile(in, tempFile);
            // Loads the whole workbook into memory to reach merged regions and drawings, which the
            // SAX pass does not provide. If no sheet has this name, wbSheet is null and the call
            // fails into the generic read error.
            wb = new XSSFWorkbook(tempFile);
            Sheet wbSheet = wb.getSheet(sheetName);
            //获取合并的单元格信息
            List<CellRangeAddress> mergedRegions = wbSheet.getMergedRegions();
            ctx.setMergedRegions(mergedRegions);
            //获取excel中插入的图片和位置信息
            Map<PictureInformation, PictureData> pictures = getPictures((XSSFSheet) wbSheet);
            //上传文件
            Set<PictureInformation> pictureInformations = uploadImg(pictures);
            // Set before parsing because CustomSheetHandler matches cells to these pictures while
            // it handles rows.
            ctx.setPictureInformations(pictureInformations);

            pkg = OPCPackage.open(tempFile);
            XSSFReader r = new XSSFReader(pkg);

            // With false, getSharedStringsTable returns a SharedStringsTable, which the cast on
            // the next call requires.
            r.setUseReadOnlySharedStringsTable(false);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            customSheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());
            customSheetHandler.setStylesTable(r.getStylesTable());
            customSheetHandler.setSheetName(sheetName);
            // Parsing uses the JDK's built-in Xerces SAX parser; the features below turn on secure
            // processing and stop it from resolving external entities.
            XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
            parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler(customSheetHandler);
            // Only the single-threaded reader is created here; handle drives the parse of one
            // sheet stream.
            ReaderWay readerWay = new CommonReaderWay(customSheetHandler, parser, sheets);
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                try {
                    // Every sheet stream is opened in turn, but only the sheet with the requested
                    // name is parsed; the others are just closed.
                    if (sheetName.equals(sheets.getSheetName())) {
                        //单线程读取
                        readerWay.handle(sheet, sheetName);
                    }
                } finally {
                    sheet.close();
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(READ_ERROR);
        } finally {
            // 两者都以读写方式打开了临时文件，不保存直接关闭
            if (pkg != null) {
                // Both objects opened the temp file, so each is reverted to close it without
                // saving before the file is deleted.
                pkg.revert();
            }
            if (wb != null) {
                ((XSSFWorkbook) wb).getPackage().revert();
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Collects every picture in the sheet's drawings, keyed by its top-left anchor cell as
     * zero-based row and column; shapes that are not pictures are skipped. A sheet without
     * drawings gives an empty map.
     */
    public static Map<PictureInformation, PictureData> getPictures(XSSFSheet sheet) {
        // 构建图片集合
        Map<PictureInformation, PictureData> map = new HashMap<>();

        // 判断是否有图片
        for (POIXMLDocumentPart dr : sheet.getRelations()) {
            // 读取单个图片
            if (dr instanceof XSSFDrawing) {
                XSSFDrawing drawing = (XSSFDrawing) dr;
                List<XSSFShape> shapes = drawing.getShapes();
                for (XSSFShape shape : shapes) {
                    // 跳过非图片的形状
                    if (!(shape instanceof XSSFPicture)) {
                        continue;
                    }
                    // The anchor's "from" marker gives the cell under the picture's top-left
                    // corner, which handleRow compares with the row number and column key.
                    XSSFPicture pic = (XSSFPicture) shape;
                    // 获取图片的位置信息
                    XSSFClientAnchor anchor = (XSSFClientAnchor) shape.getAnchor();
                    // 图片插入坐标
                    CTMarker ctMarker = anchor.getFrom();
                    // 构建一个图片信息
                    PictureInformation pictureInformation = new PictureInformation();
                    // 行
                    pictureInformation.setCurRow(ctMarker.getRow());
                    // 列
                    pictureInformation.setCurCol(ctMarker.getCol());
                    // 放入集合
                    map.put(pictureInformation, pic.getPictureData());
                }
            }
        }
        return map;
    }

    /**
     * 调用服务上传图片
     *
     * @param mapList 图片和单元格对应集合
     * @return
     */
    public static Set<PictureInformation> uploadImg(Map<PictureInformation, PictureData> mapList) throws IOException {
        // Fills in the map's own keys and returns the map's key set view, so the returned objects
        // are the keys of the map passed in.
        Set<PictureInformation> pictureInformations = mapList.keySet();
        for (PictureInformation pictureInformation : pictureInformations) {
            PictureData pic = mapList.get(pictureInformation);
            String ext = pic.suggestFileExtension();
            byte[] data = pic.getData();
            InputStream in = new ByteArrayInputStream(data);
            try {
                FileService service = FileServiceFactory.getImageFileService();
                RequestContext ctx = RequestContext.getOrCreate();
                // A short random name with the extension POI suggests for the image; the path
                // files it under tenant, account and month, for example
                // /t/a/202401/nocode/<name>.png.
                String imgName = Uuid8.generateShortUuid() + "." + ext;
                String path = getUploadImgPath(ctx.getTenantId(), ctx.getAccountId(), imgName);
                String url = service.upload(new FileItem(imgName, path, in));
                // The uid is a new global id in the form kd-upload-<id>-1, and the status is set
                // to success once upload returns.
                String uid = String.format("kd-upload-%s-1", DB.genGlobalLongId());
                pictureInformation.setUid(uid);
                pictureInformation.setName(imgName);
                pictureInformation.setSize(data.length);
                pictureInformation.setUrl(url);
                pictureInformation.setStatus("success");
            } finally {
                in.close();
            }
        }
        return pictureInformations;
    }

    private static String getUploadImgPath(String tenantId, String accountId, String filename) {
        String dateStr = new SimpleDateFormat("yyyyMM").format(new Date());
        return String.format("/%s/%s/%s/nocode/%s", tenantId, accountId, dateStr, filename);
    }

    /**
     * A strategy for reading one sheet stream; only CommonReaderWay implements it here.
     */
    interface ReaderWay {

        void handle(InputStream sheet, String sheetName) throws Exception;

        boolean interrupt(InputStream sheet, String sheetName);
    }

    //单线程读取excel
    static class CommonReaderWay implements ReaderWay {

        protected CustomSheetHandler customSheetHandler;

        protected XMLReader parser;

        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(CustomSheetHandler customSheetHandler, XMLReader parser,
                XSSFReader.SheetIterator sheets) {
            this.customSheetHandler = customSheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        /**
         * Registers the sheet's comments with the handler, then runs the SAX parse, which calls
         * handleRow for each row and endDocument at the end. A sheet with a blank name is not
         * parsed.
         */
        @Override public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource = new InputSource(sheet);
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                customSheetHandler.setSheetName(sheets.getSheetName());
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    customSheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
                }
                parser.parse(sheetSource);
                // The caller's finally also closes this stream.
                sheet.close();
            }
        }

        /**
         * Reports true for a sheet with a blank name; otherwise it returns the handler's interrupt
         * flag.
         */
        @Override public boolean interrupt(InputStream sheet, String sheetName) {
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                return this.customSheetHandler.isInterrupt();
            }
            return true;
        }
    }
}
