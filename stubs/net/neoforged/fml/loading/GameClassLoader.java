// Stand-in for NeoForge's game class loading (not the real loader). Made the JVM's system class
// loader (pom.xml), it loads the game's and the mods' classes itself, and Mixin weaves them as they
// load; all other classes come from its parent.
package net.neoforged.fml.loading;

import java.util.List;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class GameClassLoader extends ClassLoader {
    private static final List<String> GAME_PACKAGES = List.of("net.minecraft.", "com.mojang.", "com.simibubi.create.",
        "dev.ryanhcode.sable.", "dev.simulated_team.", "de.SelteRo.CreateSableOptimization.");
    private IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (GAME_PACKAGES.stream().noneMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            if (transformer == null) {
                transformer = MixinHost.start();
            }
            byte[] bytes = MixinHost.classBytes(name);
            // A class without a file is one that Mixin generates, such as a copy of a mixin's companion.
            bytes = bytes == null ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                : transformer.transformClassBytes(name, name, bytes);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
