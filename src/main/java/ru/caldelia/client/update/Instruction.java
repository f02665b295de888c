/*
 * Parses one tab-separated update script line into an instruction kind plus its argument strings.
 * createFromString takes the first field as a case-sensitive prefix, looks it up among the enum
 * constants and copies the remaining fields into the argument array. Unknown or empty lines raise
 * an UpdateException with a localized message.
 */
package ru.caldelia.client.update;

public class Instruction {
	public static enum InstructionType {
		EXEC {
			@Override
			public String getInstructionPrefix() {
				return "Exec";
			}
		},
		
		FILE {
			@Override
			public String getInstructionPrefix() {
				return "File";
			}
		},
		
		DELETE {
			@Override
			public String getInstructionPrefix() {
				return "Delete";
			}
		},
		
		DELETE_REGSTR {
			@Override
			public String getInstructionPrefix() {
				return "DeleteRegStr";
			}
		},
		
		WRITE_REGSTR {
			@Override
			public String getInstructionPrefix() {
				return "WriteRegStr";
			}
		},
		
		OPTION {
			@Override
			public String getInstructionPrefix() {
				return "Option";
			}
		};
		
		public abstract String getInstructionPrefix();
		
		/**
		 * Scans the constants in order and compares exact prefixes; null or an unmatched string
		 * returns null.
		 */
		public static InstructionType getInstructionTypeByString(String type) {
			for (InstructionType t: InstructionType.values())
				if (t.getInstructionPrefix().equals(type))
					return t;
			return null;
		}
	}

	private InstructionType type;
	private String[] args;
	
	private Instruction(InstructionType type, String[] args) {
		this.type = type;
		this.args = args;
	}
	
	public InstructionType getType() {
		return type;
	}
	
	public String[] getArgs() {
		return args;
	}
	
	/**
	 * The separator is added only once some text exists, so ["a","b"] gives "a b", while a leading
	 * empty argument adds nothing.
	 */
	public String getArgsStr() {
		StringBuffer sb = new StringBuffer();
		for (String s: args) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(s);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return type.getInstructionPrefix() + " " + getArgsStr();
	}
	
	public static Instruction createFromString(String line) throws UpdateException {
		String[] strings = line.split("\t");
		// A line made only of tabs splits to an empty array because split drops trailing empty
		// fields. An empty line yields one empty field and fails the lookup below instead.
		if (strings.length < 1)
			throw new UpdateException(
					Localization.get().getStr("AutoUpdate.Error.Instruction.Unknown", line)
					);
		
		InstructionType instructionType = InstructionType.getInstructionTypeByString(strings[0]);
		if (instructionType == null)
			throw new UpdateException(
					Localization.get().getStr("AutoUpdate.Error.Instruction.Unknown", line)
					);
		
		// Example: "File", tab, "x", tab, "y" gives args ["x","y"]; a bare prefix gives an empty
		// array.
		String[] args = new String[strings.length-1];
		for (int i=1; i<strings.length; ++i) {
			args[i-1] = strings[i];
		}
		
		return new Instruction(instructionType, args);
	}
}
