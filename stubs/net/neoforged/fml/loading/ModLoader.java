// Stand-in for NeoForge's mod loading (not the real loader): reads each META-INF/neoforge.mods.toml
// on the class path and constructs the class of that mod annotated @Mod with its modId.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";

    /** Constructs every mod found; returns the instances. */
    public static List<Object> loadMods() throws Exception {
        List<Object> mods = new ArrayList<>();
        for (URL toml : tomls()) {
            List<String> modIds = values(toml, "modId");
            // The mod's classes are those beside its metadata.
            try (Stream<Path> files = Files.walk(Path.of(toml.toURI()).getParent().getParent())) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    ClassReader reader = new ClassReader(Files.readAllBytes(file));
                    if (modIds.contains(modId(reader))) {
                        Class<?> type = Class.forName(reader.getClassName().replace('/', '.'), true, ClassLoader.getSystemClassLoader());
                        mods.add(type.getDeclaredConstructor().newInstance());
                    }
                }
            }
        }
        return mods;
    }

    /** Every value of {@code key = "..."} in all the mods' metadata. */
    static List<String> values(String key) {
        List<String> values = new ArrayList<>();
        tomls().forEach(toml -> values.addAll(values(toml, key)));
        return values;
    }

    private static List<URL> tomls() {
        try {
            return Collections.list(ModLoader.class.getClassLoader().getResources(MODS_TOML));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static List<String> values(URL toml, String key) {
        try (InputStream in = toml.openStream()) {
            Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> values = new ArrayList<>();
            while (m.find()) {
                values.add(m.group(1));
            }
            return values;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The value of the class's @Mod annotation, or null. */
    private static String modId(ClassReader reader) {
        String[] modId = new String[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                return !MOD.equals(descriptor) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        modId[0] = (String) value;
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return modId[0];
    }
}
