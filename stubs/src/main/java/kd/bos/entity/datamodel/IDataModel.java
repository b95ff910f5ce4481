/** Stand-in of the platform interface kd.bos.entity.datamodel.IDataModel: a form's field values. */
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);
}
