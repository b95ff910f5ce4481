/** Stand-in of the platform class kd.bos.yzj.model.YzjConfig: the Yunzhijia integration settings (sync mode; 3 = the ERP org tree is synced to Yunzhijia). */
package kd.bos.yzj.model;

public class YzjConfig {

    private int syncMode;

    public YzjConfig(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getSyncMode() {
        return syncMode;
    }
}
