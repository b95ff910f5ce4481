/*
 * Checks that ImageUtils draws avatars on a background coloured by gender, with text unless the
 * writing is blank, and encodes them as PNG streams. It also checks that it builds the upload file
 * item and the image folder path, writes the stored path back after upload, and leaves no ImageIO
 * cache files behind.
 */
package kd.bos.base.utils.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.org.OrgTestData;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

class ImageUtilsTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    /**
     * Builds a 60x40 param. The path may be null when the image is only generated and not
     * uploaded.
     */
    private static ImageParam param(int gender, String writing, String path) {
        ImageParam param = new ImageParam();
        param.setGender(gender);
        param.setWriting(writing);
        param.setPath(path);
        param.setWidth(60);
        param.setHeight(40);
        return param;
    }

    /**
     * Returns true when every pixel's RGB equals rgb. Masking with 0xFFFFFF drops alpha, so a
     * plain background can be told apart from one with text drawn on it.
     */
    private static boolean allOf(BufferedImage image, int rgb) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != rgb) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void imagesInGenderColourWithText() throws IOException {
        // The asserts below show gender 1 gets background 0x2196F3 and gender 2 gets 0xF04C76.
        ImageParam man = param(1, "AB", null);
        man.setWidth(180);
        man.setHeight(120);
        // Blank writing draws no text, so the whole image stays one colour.
        ImageParam woman = param(2, " ", null);
        Map<ImageParam, BufferedImage> images = ImageUtils.createBufferedImage(Arrays.asList(man, woman));
        BufferedImage manImage = images.get(man);
        assertEquals(180, manImage.getWidth());
        assertEquals(120, manImage.getHeight());
        assertEquals(0x2196F3, manImage.getRGB(0, 0) & 0xFFFFFF);
        assertTrue(!allOf(manImage, 0x2196F3), "text drawn");
        assertTrue(allOf(images.get(woman), 0xF04C76), "blank text: colour only");
        // A null list gives an empty map rather than an error.
        assertTrue(ImageUtils.createBufferedImage(null).isEmpty());

        InputStream png = ImageUtils.createImageInputStream(Arrays.asList(woman)).get(woman);
        byte[] bytes = png.readAllBytes();
        // The first four bytes match the start of the PNG signature, and decoding the bytes gives
        // back the same single-colour image.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        assertTrue(allOf(ImageIO.read(new ByteArrayInputStream(bytes)), 0xF04C76));
    }

    @Test
    void uploadWritesTheStoredPathBack() throws IOException {
        String folder = ImageUtils.getImageAbstractFolder("bos_user");
        // The folder is built as /tenant/account/yyyyMM/bos/<entity>/images/, using the t1/a1
        // context set by OrgTestData.reset and the current month.
        assertEquals("/t1/a1/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/bos/bos_user/images/", folder);

        ImageParam param = param(2, "A", folder + "zhang.png");
        FileItem item = ImageUtils.createUploadFileItem(Arrays.asList(param)).get(param);
        // The file name is the last segment of the path, and the item is marked as a user avatar
        // source.
        assertEquals("zhang.png", item.getFileName());
        assertEquals(FileSource.USER_AVATAR, ((FileItemExt) item).getSource());

        // After upload, param.getPath holds the path the file service recorded, and it is the only
        // upload.
        ImageUtils.uploadImage(param);
        // 存储路径写回参数
        assertEquals(Arrays.asList(param.getPath()), FileServiceFactory.getUploadedPaths());
    }

    @Test
    void imageStreamsLeaveNoCacheFiles(@TempDir Path cacheDir) throws IOException {
        // Turns on ImageIO disk caching into a temp dir, so the test can see whether stream
        // creation writes cache files there. The finally block resets the cache directory to its
        // default.
        ImageIO.setUseCache(true);
        ImageIO.setCacheDirectory(cacheDir.toFile());
        try {
            assertEquals(2, ImageUtils.createImageInputStream(Arrays.asList(param(1, "A", null), param(2, "B", null))).size());
            try (Stream<Path> files = Files.list(cacheDir)) {
                assertEquals(0, files.count());
            }
        } finally {
            ImageIO.setCacheDirectory(null);
        }
    }
}
