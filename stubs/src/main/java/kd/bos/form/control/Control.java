/** Stand-in of the platform class kd.bos.form.control.Control: the base of form controls (the key is not needed here). */
package kd.bos.form.control;

public class Control {

    public Control(String key) {
    }
}
