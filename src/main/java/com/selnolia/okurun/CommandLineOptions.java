/*
 * Returns the integer after the first occurrence of a named option in args, or the default when
 * the option is absent or last; a non-numeric value throws NumberFormatException.
 */
package com.selnolia.okurun;

public final class CommandLineOptions
{

	public static Integer getIntOption(
		final String[] args,
		final String commandLineOptionName,
		final Integer defaultValue
	)
	{
		String attr = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(commandLineOptionName)) {
				i++;
				if (i < args.length) {
					attr = args[i];
					break;
				}
			}
		}
		
		Integer result = defaultValue;
		if (attr != null) {
			result = Integer.parseInt(attr);
		}
		
		return result;
	}
}
