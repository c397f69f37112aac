// Stand-in for FML's mod loading: constructs the @Mod class with its mod bus, registers the mod's
// @EventBusSubscriber classes found by reading their annotations, and fires the mod-bus events.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class FMLLoader {
    private FMLLoader() {}

    /**
     * Loads one mod on the given side, with the config folder and the other mods that count as loaded.
     * Returns the constructed mod object.
     */
    public static Object loadMod(Class<?> modClass, Dist side, Path configDir, Collection<String> otherMods) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        FMLPaths.CONFIGDIR.set(configDir);
        List<String> loaded = new ArrayList<>(otherMods);
        loaded.addAll(List.of(mod.value(), "minecraft", "neoforge"));
        ModList.get().setLoaded(loaded);

        IEventBus modBus = BusBuilder.builder().build();
        Object instance = construct(modClass, modBus, side);
        for (Class<?> c : modClasses(modClass)) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null) continue;
            String id = sub.modid().isEmpty() ? mod.value() : sub.modid();
            if (!id.equals(mod.value()) || !Arrays.asList(sub.value()).contains(side)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        if (side == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        return instance;
    }

    /** FML hands a mod constructor any of: its mod bus, the side. */
    private static Object construct(Class<?> modClass, IEventBus modBus, Dist side) {
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Object[] args = new Object[ctor.getParameterCount()];
            boolean ok = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> t = ctor.getParameterTypes()[i];
                if (t == IEventBus.class) args[i] = modBus;
                else if (t == Dist.class) args[i] = side;
                else ok = false;
            }
            if (!ok) continue;
            try {
                return ctor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modClass.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no constructor FML can call");
    }

    /** Every class in the folder or jar that holds the mod class, as FML scans a mod file. */
    private static List<Class<?>> modClasses(Class<?> modClass) {
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().forEach(e -> names.add(e.getName()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith(".class") || n.endsWith("module-info.class") || n.endsWith("package-info.class")) continue;
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, modClass.getClassLoader()));
            } catch (Throwable ignored) {
                // A class that cannot be loaded here cannot be a subscriber either.
            }
        }
        return classes;
    }
}
