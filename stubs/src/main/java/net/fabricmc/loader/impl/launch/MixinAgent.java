// Stand-in for Fabric Loader's Knot class loader: a java agent that boots the real Mixin library with
// the mixin configs of every fabric.mod.json and weaves each class through it as the JVM loads it.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.fabricmc.loader.impl.StandInLoader;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /**
     * Classes under these prefixes never reach the transformer, so a mixin aimed at any of them is
     * not applied.
     */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/slf4j/", "org/junit/", "org/apache/maven/", "net/fabricmc/loader/"};

    private static Method defineClass;

    private MixinAgent() {
    }

    /** Mixin moves a mixin's inner classes to <target>$<name>$<uuid>; Knot's class loader asks Mixin for them, here they are defined at once. */
    private static void defineSyntheticClasses(ClassLoader loader, byte[] woven, IMixinTransformer transformer) throws Exception {
        if (woven == null || loader == null) {
            return;
        }
        Set<String> referenced = new TreeSet<>();
        new ClassReader(woven).accept(new ClassRemapper(new ClassVisitor(Opcodes.ASM9) {
        }, new Remapper() {
            @Override
            public String map(String internalName) {
                referenced.add(internalName);
                return internalName;
            }
        }), 0);
        for (String reference : referenced) {
            String innerName = reference.replace('/', '.');
            if (!innerName.matches(".*\\$[0-9a-f]{32}$")) {
                continue;
            }
            byte[] generated;
            synchronized (MixinAgent.class) {
                generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), innerName);
            }
            if (generated != null) {
                try {
                    defineClass.invoke(loader, innerName, generated, 0, generated.length);
                } catch (InvocationTargetException exception) {
                    // A LinkageError, such as a class this loader has already defined, is dropped,
                    // so a synthetic class referenced again is not an error.
                    if (!(exception.getCause() instanceof LinkageError)) {
                        throw exception;
                    }
                }
            }
        }
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : StandInLoader.INSTANCE.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // A class that is being redefined or retransformed passes through unwoven; only a
                // first load is woven.
                if (name == null || redefined != null) {
                    return null;
                }
                for (String prefix : SKIPPED) {
                    if (name.startsWith(prefix)) {
                        return null;
                    }
                }
                try {
                    String dotted = name.replace('/', '.');
                    byte[] woven = transformer.transformClassBytes(dotted, dotted, bytes);
                    if (woven != bytes) {
                        defineSyntheticClasses(loader, woven, transformer);
                    }
                    return woven;
                } catch (Throwable throwable) {
                    // the JVM swallows a transformer's exception and leaves the class unwoven: say it
                    System.err.println("[Mixin/ERROR] Could not weave " + name + ": " + throwable);
                    throwable.printStackTrace();
                    return null;
                }
            }
        });
    }
}
