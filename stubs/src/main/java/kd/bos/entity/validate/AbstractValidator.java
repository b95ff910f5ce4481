/** Stand-in of the platform class kd.bos.entity.validate.AbstractValidator: a validator run by the operation on its objects; collects error messages per object. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String>> errors = new IdentityHashMap<>();
    private final List<ExtendedDataEntity> errorOrder = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    /** Records an error on the object: the operation leaves it out and reports the message with its key. */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        List<String> messages = errors.get(dataEntity);
        if (messages == null) {
            messages = new ArrayList<>(1);
            errors.put(dataEntity, messages);
            errorOrder.add(dataEntity);
        }
        messages.add(message);
    }

    /** The recorded errors: object -> messages, in the order the objects first got one. */
    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        Map<ExtendedDataEntity, List<String>> result = new LinkedHashMap<>();
        for (ExtendedDataEntity dataEntity : errorOrder) {
            result.put(dataEntity, new ArrayList<>(errors.get(dataEntity)));
        }
        return result;
    }
}
