// Stand-in for the Paper API (org.bukkit.structure.StructureManager): creates structures and writes
// them out in the stand-in's plain-text form.
package org.bukkit.structure;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StructureManager {
    public Structure createStructure() {
        return new Structure();
    }

    public void saveStructure(OutputStream out, Structure structure) throws IOException {
        out.write(structure.describe().getBytes(StandardCharsets.UTF_8));
    }
}
