package splg;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Sets a Grouper up as the program does, with a licence that is not valid, so that setRelease
 * loads the release and then ends in the licence check. group() itself refuses such a grouper, so
 * this runs the statements of group() that follow lic.check, in its order, through reflection.
 */
final class GroupBehindCheck {
	static final File DATA = new File("src/test/resources/data");

	final Grouper grouper;

	GroupBehindCheck(String release) throws Exception {
		grouper = Grouper.create(new GrouperLicense(new StringReader("no licence")), Configurator.create());
		grouper.setDefdir(DATA);
		grouper.setSldir(DATA);
		release(release);
	}

	void release(String release) {
		var e = assertThrows(IllegalStateException.class, () -> grouper.setRelease(release));
		assertTrue(e.getMessage().startsWith("License not valid"), e.getMessage());
	}

	Result group(Falldaten fall) throws Exception {
		field("kanton").set(grouper, call("getKanton", fall));
		final var kanton = (String) field("kanton").get(grouper);
		final var def = (SplgDefinition) field("def").get(grouper);
		final var las = (Spitalliste) field("las").get(grouper);

		final var result = new Result(fall.fallid, las.getStatus(fall.burnr, fall.plz, kanton).getCode());
		result.zusatz = fall.zusatz;
		result.defversion = def.defVersion;
		result.spitallisten.addAll(las.filenames);

		if ((fall.diagnosen.isEmpty() || fall.diagnosen.get(0).code.isEmpty())
				&& (fall.behandlungen.isEmpty() || fall.behandlungen.get(0).code.isEmpty())) {
			result.errorcode.add(new ErrorCode("e", 1001));
			result.lactrl = 99;
			result.splg = "BP";
			return result;
		}

		final var ageY = call("parseAgeY", fall, result);
		final var ageD = call("parseAgeD", fall, result);

		for (final var step : new String[] {"calculateLGs", "calculateMFZS", "calculateMFZO", "calculateLC"}) {
			call(step, fall, ageY, ageD, result);
		}
		return result;
	}

	private Field field(String name) throws Exception {
		final var f = Grouper.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object call(String name, Object... args) throws Exception {
		final Method m = Arrays.stream(Grouper.class.getDeclaredMethods())
				.filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
		m.setAccessible(true);
		return m.invoke(grouper, args);
	}
}
