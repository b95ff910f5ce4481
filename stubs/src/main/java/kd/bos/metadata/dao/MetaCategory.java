/** Stand-in of the platform enum kd.bos.metadata.dao.MetaCategory: kinds of runtime metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
