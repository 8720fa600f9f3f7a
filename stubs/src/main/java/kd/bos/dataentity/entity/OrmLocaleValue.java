// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: a stored multi-language text.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
