/*
 * Renders ImageParam settings into images and stores them on the image file service. The steps
 * form a chain, each calling the one before: createBufferedImage draws a filled square with
 * centred text, createImageInputStream encodes each image in memory, createUploadFileItem wraps
 * the bytes as user-avatar file items, and uploadImage sends them and writes the returned server
 * path back into each ImageParam. getImageAbstractFolder builds a folder path from the current
 * request's tenant and account, the current month, the app and the entity number.
 */
package kd.bos.base.utils.image;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

/**
 * 图片工具
 */
public class ImageUtils {

    private ImageUtils() {
    }

    private static final Log logger = LogFactory.getLog(ImageUtils.class);

    /**
     * 图片文件夹
     */
    public static final String FOLDER_IMAGES = "images";

    /**
     * 图片文件夹格式
     */
    private static final String DATE_FOLDER_FORMAT = "yyyyMM";

    /**
     * 图片类型
     */
    public static final String EXTENSION_PNG = ".png";


    /**
     * 创建BufferedImage
     *
     * @param imageList 图片参数
     * @return <ImageParam, BufferedImage>
     */
    public static Map<ImageParam, BufferedImage> createBufferedImage(List<ImageParam> imageList) {
        // A null or empty list yields an empty map, and every later step in the chain then returns
        // early.
        if (CollectionUtils.isEmpty(imageList)) {
            return new HashMap<>(0);
        }

        // The map is keyed by the ImageParam objects, and ImageParam defines no equality of its
        // own, so a param listed twice produces one entry.
        Map<ImageParam, BufferedImage> bufferedImageMap = new HashMap<>(imageList.size());
        for (ImageParam imageParam : imageList) {
            bufferedImageMap.put(imageParam, createBufferedImage(imageParam));
        }
        return bufferedImageMap;

    }

    private static BufferedImage createBufferedImage(ImageParam imageParam) {
        int width = imageParam.getWidth();
        int height = imageParam.getHeight();
        // TYPE_INT_RGB has no alpha channel, so the background fill covers every pixel.
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) bi.getGraphics();
        // 用指定颜色填充
        g2.setColor(imageParam.getBackgroudColorByGender());
        // 在指定坐标填充指定长宽
        g2.fillRect(0, 0, width, height);
        // 书写字符串
        if (imageParam.getWriting() == null || imageParam.getWriting().trim().length() == 0) {
            // Blank or whitespace-only text produces a plain coloured square; the graphics context
            // is still released first.
            g2.dispose();
            return bi;
        }
        g2.setFont(imageParam.getWritingFont());
        g2.setColor(imageParam.getWritingColor());
        FontRenderContext context = g2.getFontRenderContext();
        // The bounds are measured relative to the text baseline, so getY() is negative and equals
        // minus the ascent.
        Rectangle2D bounds = imageParam.getWritingFont().getStringBounds(imageParam.getWriting(), context);
        // Worked example: a 180×180 image with text bounds 160 wide, 100 high and getY of -80
        // gives x = 10, y = 40, ascent = 80 and baseline 120. The box's top is at 40 and its
        // bottom at 140, which centres it vertically.
        double x = (width - bounds.getWidth()) / 2;
        double y = (height - bounds.getHeight()) / 2;
        double ascent = -bounds.getY();
        double baseY = y + ascent;
        // drawString positions the baseline, not the top edge, which is why the ascent is added.
        // The casts truncate toward zero.
        g2.drawString(imageParam.getWriting(), (int) x, (int) baseY);
        g2.dispose();
        return bi;
    }

    /**
     * 通过bufferedImage创建输入流
     *
     * @param imageList 图片参数
     * @return <ImageParam, InputStream>
     */
    public static Map<ImageParam, InputStream> createImageInputStream(List<ImageParam> imageList) {
        Map<ImageParam, BufferedImage> bufferedImageMap = createBufferedImage(imageList);
        if (CollectionUtils.isEmpty(bufferedImageMap)) {
            return new HashMap<>(0);
        }
        Map<ImageParam, InputStream> inputStreamMap = new HashMap<>(bufferedImageMap.size());
        try {
            for (Map.Entry<ImageParam, BufferedImage> bufferedImageEntry : bufferedImageMap.entrySet()) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // Each image gets its own byte buffer, so one image's bytes never mix with
                // another's.
                ImageOutputStream imOut = ImageIO.createImageOutputStream(bs);
                ImageParam imageParam = bufferedImageEntry.getKey();
                try {
                    ImageIO.write(bufferedImageEntry.getValue(), imageParam.getFormatName(), imOut);
                } finally {
                    // Closing in the finally block releases the stream even if writing fails. It
                    // also runs before bs.toByteArray() below, so the written bytes are in the
                    // buffer by then.
                    imOut.close();
                }
                // The bytes are copied into an in-memory stream that needs no file or network
                // resource.
                inputStreamMap.put(imageParam, new ByteArrayInputStream(bs.toByteArray()));
            }
        } catch (IOException e) {
            logger.info("生成图片输入流失败：" + e.getMessage());
            // Any IOException stops the whole batch; streams already built for earlier entries are
            // discarded and the caller gets an unchecked exception.
            throw new UncheckedIOException(e);
        }
        return inputStreamMap;
    }


    /**
     * 通过bufferedImage创建FileItem
     *
     * @param imageList 图片参数
     * @return <ImageParam, FileItem>
     */
    public static Map<ImageParam, FileItem> createUploadFileItem(List<ImageParam> imageList) {
        Map<ImageParam, InputStream> inputStreamMap = createImageInputStream(imageList);

        if (CollectionUtils.isEmpty(inputStreamMap)) {
            return new HashMap<>(0);
        }
        Map<ImageParam, FileItem> fileItemMap = new HashMap<>(inputStreamMap.size());
        // 创建图片FileInfo
        for (Map.Entry<ImageParam, InputStream> inputStreamEntry : inputStreamMap.entrySet()) {
            ImageParam imageParam = inputStreamEntry.getKey();
            // The file name is the last segment of the param's path, and the full path is passed
            // through as the target location.
            FileItemExt fileItem = new FileItemExt(imageParam.getName(), imageParam.getPath(), inputStreamEntry.getValue());
            // Marks the file as a user avatar for the file service.
            fileItem.setSource(FileSource.USER_AVATAR); // 设置图片的文件源
            fileItem.setCreateNewFileWhenExists(imageParam.isCreateNewFileWhenExists());
            fileItemMap.put(imageParam, fileItem);
        }
        return fileItemMap;

    }

    /**
     * 把图片上传到文件服务器
     *
     * @param imageList 图片参数
     */
    public static void uploadImage(List<ImageParam> imageList) {
        Map<ImageParam, FileItem> fileItemMap = createUploadFileItem(imageList);
        if (CollectionUtils.isEmpty(fileItemMap)) {
            return;
        }
        FileService fileService = FileServiceFactory.getImageFileService();

        for (Map.Entry<ImageParam, FileItem> fileItemEntry : fileItemMap.entrySet()) {
            ImageParam imageParam = fileItemEntry.getKey();
            FileItem fileItem = fileItemEntry.getValue();
            // The service returns the path where it stored the file. Writing it into the param
            // lets the caller read it with getPath() after this method returns.
            String fileServerPath = fileService.upload(fileItem);
            imageParam.setPath(fileServerPath);
        }
    }

    /**
     * 把图片上传到文件服务器
     *
     * @param imageParam 图片参数
     */
    public static void uploadImage(ImageParam imageParam) {
        // A null param is ignored rather than wrapped in a list.
        if (imageParam == null) {
            return;
        }
        List<ImageParam> imageList = new ArrayList<>(1);
        imageList.add(imageParam);
        uploadImage(imageList);
    }

    /**
     * 图片抽象文件夹
     *
     * @return 抽象文件夹
     */
    public static String getImageAbstractFolder(String entryEntityNumber) {
        // The result has the form "/tenant/account/yyyyMM/appNumber/entity/images/", with a
        // trailing slash so a file name can be appended directly.
        StringBuilder path = new StringBuilder("/"); // file path
        path.append(RequestContext.get().getTenantId()); // tenantId
        path.append("/");
        path.append(RequestContext.get().getAccountId()); // accountId
        path.append("/");
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The month comes
        // from the current system time.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FOLDER_FORMAT);
        String date = sdf.format(new Date()); // month
        path.append(date);
        path.append("/");

        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        // The form number is first resolved to its app id and then to the app number, which
        // becomes one folder level.
        String appId = bizAppService.getAppIdByFormNum(entryEntityNumber);
        String appNumber = AppMetadataCache.getAppNumberById(appId);

        path.append(appNumber); // appNumber
        path.append("/");
        path.append(entryEntityNumber);
        path.append("/");

        path.append(FOLDER_IMAGES);

        path.append("/");
        return path.toString();
    }
}
