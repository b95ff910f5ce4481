/*
 * Checks that BaseBatchHandler splits a list into consecutive batches of at most the limit, that
 * CostLog writes a start line and an end line with the elapsed milliseconds for a tag, and that
 * BaseFontSingleton hands back only fonts installed on the machine.
 */
package kd.bos.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.logging.Log;
import kd.bos.org.OrgTestData;

class BaseBatchHandlerTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    /**
     * Feeds 0..n-1 to the handler and returns each batch's size. The seen check proves the batches
     * together keep every element once and in order. The overload without a limit is used when
     * limit equals BaseBatchHandler.LIMIT.
     */
    private static List<Integer> sizes(int n, int limit) {
        List<Integer> src = IntStream.range(0, n).boxed().collect(Collectors.toList());
        List<Integer> sizes = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        IBaseBatchHandler<Integer> handler = batch -> {
            sizes.add(batch.size());
            seen.addAll(batch);
        };
        if (limit == BaseBatchHandler.LIMIT) {
            BaseBatchHandler.handle(src, handler);
        } else {
            BaseBatchHandler.handle(src, limit, handler);
        }
        assertEquals(src, seen);
        return sizes;
    }

    @Test
    void batchesOfTheLimit() {
        // 2500 items at limit 1000 give two full batches and a remainder of 500. An exact multiple
        // such as 2000 adds no empty trailing batch. A null list partitions into zero batches.
        assertEquals(Arrays.asList(1000, 1000, 500), sizes(2500, 1000));
        assertEquals(Arrays.asList(1000, 1000), sizes(2000, 1000));
        assertEquals(Arrays.asList(3, 3, 1), sizes(7, 3));
        assertEquals(0, BaseBatchHandler.partitionList(null, 10).size());
    }

    @Test
    void costLogStartAndEnd() throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // A dynamic proxy records each Log call as the method name plus its first argument, so the
        // exact emitted lines can be asserted.
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
            (p, m, args) -> lines.add(m.getName() + ":" + args[0]));
        CostLog costLog = new CostLog(log);
        costLog.info("t1", "保存");
        costLog.info("t2");
        Thread.sleep(5);
        costLog.info("t1", "完成");
        costLog.info();
        // The four calls produce three lines. The first is t1's start line with its text, and the
        // third is t1's end line, whose Cost is at least the 5 ms slept.
        assertEquals(3, lines.size());
        // Each line is prefixed with the calling test method's qualified name.
        String caller = BaseBatchHandlerTest.class.getName() + ".costLogStartAndEnd(";
        assertTrue(lines.get(0).startsWith("info:" + caller) && lines.get(0).endsWith("--start--t1--保存"), lines.get(0));
        assertTrue(lines.get(2).matches("info:.*--end--t1--完成--Cost=\\d+ms"), lines.get(2));
        assertTrue(Long.parseLong(lines.get(2).replaceAll(".*Cost=(\\d+)ms", "$1")) >= 5);
    }

    @Test
    void fontIsAnInstalledOne() {
        BaseFontSingleton font = BaseFontSingleton.getFont();
        assertTrue(font.getLocalFonts().contains(font.getChineseFont()));
        // An unknown font name falls back to an installed font, while an installed name such as
        // Serif is returned as given.
        assertTrue(font.getLocalFonts().contains(font.getChineseFont("没有的字体")));
        assertEquals("Serif", font.getChineseFont("Serif"));
    }
}
