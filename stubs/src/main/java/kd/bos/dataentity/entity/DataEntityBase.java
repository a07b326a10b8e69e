/* Stand-in for the host platform's data entity base class (the host platform is not available here). */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
