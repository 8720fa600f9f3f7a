// Stand-in for the platform's kd.bos.metadata.form.ControlAp: a control of a form's designer metadata.
package kd.bos.metadata.form;

import standin.Item;

public class ControlAp<T> extends Item {

    public int getIndex() {
        return num("Index");
    }

    public void setIndex(int index) {
        props.put("Index", index);
    }
}
