/* Replacement for the sibling base-data module's layout-file types (not available here). */
package kd.imc.bdm.common.constant;

public enum FileType {

    XML("xml");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
