/** Stand-in of the platform class kd.bos.form.control.Control: a form control identified by its key. */
package kd.bos.form.control;

public class Control {

    public Control(String key) {
    }
}
