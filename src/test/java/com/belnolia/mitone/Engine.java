package com.belnolia.mitone;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The engine stand-in's answers and call log, a pair of files for each test. */
final class Engine {
	private static File settings;
	private static File log;

	static void reset(String... answers) throws IOException {
		settings = File.createTempFile("engine", ".properties");
		log = File.createTempFile("engine", ".log");
		Files.write(settings.toPath(), String.join("\n", answers).concat("\n").getBytes("UTF-8"));
		System.setProperty("engine.settings", settings.getPath());
		System.setProperty("engine.log", log.getPath());
	}

	static void answer(String key, String value) throws IOException {
		Files.write(settings.toPath(), (key + "=" + value + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
	}

	static List<String> calls() {
		try {
			return Files.readAllLines(log.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many calls start with prefix. */
	static int count(String prefix) {
		int n = 0;
		for (String call : calls()) {
			n += call.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	/** Runs the main looper until the engine got call, at most ms. */
	static void await(String call, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!calls().contains(call)) {
			if (System.currentTimeMillis() > end) {
				fail("the engine never got " + call + "; it got " + calls());
			}
			MusictsuHost.run(50);
		}
	}
}
