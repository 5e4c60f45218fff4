// Stand-in for FramedBlocks' CamoContainer: the camo on one face of a framed block, made by its factory.
package xfacthd.framedblocks.api.camo;

import org.jetbrains.annotations.Nullable;

public abstract class CamoContainer<C extends CamoContent<C>, F extends CamoContainerFactory<?>> {
    @Nullable
    protected final C content;

    protected CamoContainer(@Nullable C content) {
        this.content = content;
    }

    public C getContent() {
        return content;
    }

    public boolean isEmpty() {
        return content == null;
    }

    public abstract F getFactory();
}
