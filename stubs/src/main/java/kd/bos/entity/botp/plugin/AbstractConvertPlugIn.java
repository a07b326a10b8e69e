/*
 * Stand-in for the host platform's convert plug-in base: the host sets the conversion's target type and options,
 * then raises the conversion's events on it (see kd.bos.host.Conversion).
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOption;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;
    private ConvertOption option;

    /** Called by the host before the events. */
    public void setContext(MainEntityType tgtMainType, ConvertOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertOption getOption() {
        return option;
    }

    /** Raised when the target records have their mapped field values. */
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    /** Raised when the conversion is done, before the targets are saved. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
