/** Stand-in of the platform class kd.bos.entity.plugin.AddValidatorsEventArgs: collects the validators that plug-ins add to an operation. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** The validators added so far, in order (mutable). */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
