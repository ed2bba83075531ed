/*
 * Checks how an integer option is read from the arguments: the default comes back when the option
 * is absent or has no value after it.
 */
package com.selnolia.okurun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CommandLineOptionsTest {

	@Test
	void missingOrLastOptionGivesTheDefaultAndNonIntegerThrows() {
		assertEquals(1024, CommandLineOptions.getIntOption(new String[] {"a.log", "UTF-8"}, "-maxbuffer", 1024));
		// The option is the last argument, so there is nothing to parse.
		assertEquals(1024, CommandLineOptions.getIntOption(new String[] {"a.log", "-maxbuffer"}, "-maxbuffer", 1024));
		assertThrows(NumberFormatException.class, () -> CommandLineOptions.getIntOption(new String[] {"-maxbuffer", "big"}, "-maxbuffer", 1024));
	}
}
