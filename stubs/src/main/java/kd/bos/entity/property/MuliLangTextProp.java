/** Stand-in of the platform class kd.bos.entity.property.MuliLangTextProp: a multilingual text property (values are LocaleString). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name, int maxLength) {
        super(name, LocaleString.class, null, maxLength);
    }
}
