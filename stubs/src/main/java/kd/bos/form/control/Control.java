/** Stand-in of the platform class kd.bos.form.control.Control: a form control identified by its key. */
package kd.bos.form.control;

public class Control {

    private String key;

    public Control(String key) {
        this.key = key;
    }
}
