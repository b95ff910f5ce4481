/** Stand-in of the platform class kd.bos.workflow.engine.msg.info.MessageInfo: a message-center message (a plain bean). */
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private String type;
    private LocaleString messageTitle;
    private LocaleString messageTag;
    private LocaleString messageContent;
    private Long senderId;
    private List<Long> userIds = new ArrayList<>();
    private String entityNumber;
    private Long bizDataId;
    private String nestEntityNumber;
    private Long nestBillId;
    private String nestBillno;

    public void setType(String type) {
        this.type = type;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public void setNestBillno(String nestBillno) {
        this.nestBillno = nestBillno;
    }
}
