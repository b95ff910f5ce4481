/** Stand-in of the platform enum kd.bos.service.attachment.FileSource: where an uploaded file comes from. */
package kd.bos.service.attachment;

public enum FileSource {
    USER_AVATAR,
    ATTACHMENT,
    IMAGE
}
