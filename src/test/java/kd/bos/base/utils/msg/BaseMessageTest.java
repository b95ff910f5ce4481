/*
 * Checks that BaseMessage, UserMessage and OrgMessage turn a code and arguments into formatted
 * Chinese text, and that an unknown code comes back unchanged. It also checks that
 * BaseMessageUtils.showLoading shows the loading text while the callback runs and hides it
 * afterwards, even when the callback throws.
 */
package kd.bos.base.utils.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.org.OrgTestData;

class BaseMessageTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    @Test
    void messagesByCode() {
        assertEquals("加载中，请稍候。", BaseMessage.getMessage("M00064"));
        // Arguments fill the placeholders in order: the field name, then the forbidden character.
        assertEquals("“名称”不能包含“!”，请修改。", BaseMessage.getMessage("M00008", "名称", "!"));
        assertEquals("名称：“名称”已存在，请修改。", BaseMessage.getMessageWithObj("M00005", "名称", "名称"));
        // The same code M00005 yields different texts from UserMessage and BaseMessage, so each
        // class resolves codes separately.
        assertEquals("“手机”不能与超级管理员相同，请修改。", UserMessage.getMessage("M00005", "手机"));
        assertEquals("组织的云之家ID为空，无法同步到云之家。", OrgMessage.getMessage("M00128"));
        // The validator number and the exception text fill the two placeholders.
        assertEquals("执行组织业务校验器“C01”时发生异常：boom", OrgMessage.getMessage("M00075", "C01", "boom"));
        // 未知编码返回编码本身
        assertEquals(Arrays.asList("X1", "X1", "X1", "X1", "X1"), Arrays.asList(BaseMessage.getMessage("X1"),
            BaseMessage.getMessageWithObj("X1", "f"), OrgMessage.getMessage("X1", 1), UserMessage.getMessage("X1"),
            UserMessage.getMessageWithObj("X1", "f")));
    }

    @Test
    void showLoadingWrapsTheCallback() {
        FormView view = new FormView();
        List<Boolean> shownInside = new ArrayList<>();
        // The callback records whether loading was shown while it ran.
        BaseMessageUtils.showLoading(view, () -> shownInside.add(view.isLoadingShown()));
        assertEquals(Arrays.asList(true), shownInside);
        // The view logs one show with the loading text from M00064, then one hide.
        assertEquals(Arrays.asList("show:加载中，请稍候。", "hide"), view.getLoadingLog());

        FormView other = new FormView();
        BaseMessageUtils.showLoading(other, null);
        BaseMessageUtils.showLoading(null, () -> shownInside.add(false));
        // A null callback or a null view does nothing: no log entries, and the callback is not
        // run.
        assertTrue(other.getLoadingLog().isEmpty());
        assertEquals(1, shownInside.size());
    }

    @Test
    void showLoadingHidesWhenTheCallbackThrows() {
        FormView view = new FormView();
        assertThrows(IllegalStateException.class, () -> BaseMessageUtils.showLoading(view, () -> {
            throw new IllegalStateException("boom");
        }));
        // The hide is still logged when the callback's exception propagates out of showLoading.
        assertEquals(Arrays.asList("show:加载中，请稍候。", "hide"), view.getLoadingLog());
    }
}
