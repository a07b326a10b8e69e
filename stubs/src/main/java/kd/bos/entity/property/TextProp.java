/* Stand-in for the host platform's text field property, with its maximum length from the entity metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        super(name, String.class);
        this.maxLenth = maxLenth;
    }

    /** The most characters the field holds (the platform's spelling). */
    public int getMaxLenth() {
        return maxLenth;
    }

    /** An unset text reads as empty. */
    @Override
    public Object getDefaultValue() {
        return "";
    }
}
