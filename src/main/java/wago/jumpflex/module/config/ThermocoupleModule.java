/*
 * Configures a module that keeps an input and an output value inside a per-type range, and that
 * writes a fixed range, coefficient and polynomial table set into device registers when a type
 * from 0 to 8 is chosen. The constructor assigns the register offsets and registers the read and
 * write spans before reading starts, so every accessor relies on initRegisters having run. setType
 * sets the minLimit and maxLimit fields that clampLimits uses, loads that type's tables through
 * loadCurve, then re-clamps. writeInput and writeOutput re-run clampLimits after each write, which
 * keeps input and output in range and at least 100 apart.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.ThermoInputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class ThermocoupleModule extends ModeSettings {
	/**
	 * Each type has three tables of 2, 3 and 30 floats. loadCurve requires exactly these lengths
	 * before it writes anything.
	 */
	private static final float[] type0Range = {0.0F, 42.919F};
	private static final float[] type0Coefficients = {0.0015095996F, 0.050386257F,
		2.5302545E-05F};
	private static final float[] type0Poly = {0.0F, 19.528269F, -1.2286185F,
		-1.0752178F, -0.5908693F, -0.17256713F, -0.028131513F, -0.002396337F,
		-8.3823325E-05F, 0.0F, 0.0F, 19.78425F, -0.2001204F, 0.01036969F,
		-0.0002549687F, 3.585153E-06F, -5.344285E-08F, 5.09989E-10F, 0.0F,
		0.0F, -3113.5818F, 300.54367F, -9.947732F, 0.17027663F, -0.0014303346F,
		4.7388608E-06F, 0.0F, 0.0F, 0.0F, 0.0F
	};
	private static final float[] type1Range = {0.0F, 20.644F};
	private static final float[] type1Coefficients = {0.0019745394F, 0.039444912F,
		1.8851704E-05F};
	private static final float[] type1Poly = {0.0F, 25.173462F, -1.1662878F,
		-1.0833638F, -0.8977354F, -0.37342376F, -0.08663265F, -0.010450598F,
		-0.00051920576F, 0.0F, 0.0F, 25.08355F, 0.07860106F, -0.2503131F,
		0.0831527F, -0.01228034F, 0.0009804036F, -4.41303E-05F,
		1.057734E-06F, -1.052755E-08F, -131.8058F, 48.30222F, -1.646031F,
		0.05464731F, -0.0009650715F, 8.802193E-06F, -3.11081E-08F, 0.0F, 0.0F,
		0.0F
	};
	private static final float[] type2Range = {0.0F, 76.373F};
	private static final float[] type2Coefficients = {0.0007578314F, 0.058591817F,
		4.6761530E-05F};
	private static final float[] type2Poly = {0.0F, 16.977287F, -0.4351497F,
		-0.15859696F, -0.09250287F, -0.026084313F, -0.00413602F,
		-0.0003403403F, -1.156489E-05F, 0.0F, 0.0F, 17.057035F, -0.2330176F,
		0.0065435586F, -7.356275E-05F, -1.7896001E-06F, 8.403617E-08F,
		-1.3735879E-09F, 1.0629823E-11F, -3.2447088E-14F, 0.0F, 17.057035F,
		-0.2330176F, 0.0065435586F, -7.356275E-05F, -1.7896001E-06F,
		8.403617E-08F, -1.3735879E-09F, 1.0629823E-11F, -3.2447088E-14F
	};
	private static final float[] type3Range = {0.0F, 20.613F};
	private static final float[] type3Coefficients = {-0.0020169674F, 0.026055224F,
		1.5882539E-05F};
	private static final float[] type3Poly = {0.0F, 38.436848F, 1.1010485F,
		5.2229314F, 7.2060523F, 5.848859F, 2.7754917F, 0.77075166F, 0.11582665F,
		0.0073138867F, 0.0F, 38.6896F, -1.08267F, 0.0470205F,
		-2.12169E-06F, -0.000117272F, 5.3928E-06F, -7.98156E-08F, 0.0F,
		0.0F, 19.72485F, 33.00943F, -0.3915159F, 0.009855391F,
		-0.0001274371F, 7.767022E-07F, 0.0F, 0.0F, 0.0F, 0.0F
	};
	private static final float[] type4Range = {13.228F, 19.739F};
	private static final float[] type4Coefficients = {0.00041082499F, 0.0052903234F,
		1.2499091E-05F};
	private static final float[] type4Poly = {13.345845F, 147.26445F, -18.440248F,
		4.03113F, -0.62494284F, 0.06468412F, -0.0044587506F,
		0.00019947102F, -5.3134017E-06F, 6.4819766E-08F, -81.995995F, 155.39621F,
		-8.342197F, 0.42794335F, -0.011915779F, 0.000149229F, 0.0F, 0.0F, 0.0F,
		0.0F, 34061.777F, -7023.729F, 558.2904F, -19.523947F, 0.256074F, 0.0F,
		0.0F, 0.0F, 0.0F, 0.0F
	};
	private static final float[] type5Range = {1.874F, 11.950F};
	private static final float[] type5Coefficients = {0.00041383070F, 0.0054046640F,
		1.1175008E-05F};
	private static final float[] type5Poly = {0.0F, 184.94946F, -80.05041F,
		102.23743F, -152.2486F, 188.82135F, -159.08594F, 82.30279F,
		-23.418194F, 2.7978625F, 12.9150715F, 146.62988F, -15.347134F, 3.145946F,
		-0.41632578F, 0.031879637F, -0.0012916375F, 2.183475E-05F, -1.4473795E-07F,
		8.2112726E-09F, -80.87801F, 162.1573F, -8.536869F, 0.4719687F,
		-0.014416937F, 0.00020816189F, 0.0F, 0.0F, 0.0F, 0.0F
	};
	private static final float[] type6Range = {0.0F, 20.872F};
	private static final float[] type6Coefficients = {-0.00022634918F, 0.038652744F,
		4.1426380E-05F};
	private static final float[] type6Poly = {0.0F, 25.949192F, -0.21316966F,
		0.79018694F, 0.42527777F, 0.13304473F, 0.020241447F, 0.0012668171F, 0.0F,
		0.0F, 0.0F, 25.928F, -0.7602961F, 0.04637791F, -0.002165394F,
		6.048144E-05F, -7.293422E-07F, 0.0F, 0.0F, 0.0F, 0.0F, 25.928F,
		-0.7602961F, 0.04637791F, -0.002165394F, 6.048144E-05F,
		-7.293422E-07F, 0.0F, 0.0F, 0.0F
	};
	private static final float[] type7Range = {2.431F, 13.820F};
	private static final float[] type7Coefficients = {-1.8950166E-05F, -0.00024308545F,
		5.7770220E-06F};
	private static final float[] type7Poly = {98.423325F, 699.715F, -847.653F,
		1005.2644F, -833.45953F, 455.08542F, -155.23038F, 29.88675F,
		-2.474286F, 0.0F, 213.15071F, 285.10504F, -52.742886F, 9.91608F,
		-1.2965302F, 0.1119587F, -0.0060625197F, 0.00018661696F,
		-2.4878584E-06F, 0.0F, 213.15071F, 285.10504F, -52.742886F, 9.91608F,
		-1.2965302F, 0.1119587F, -0.0060625197F, 0.00018661696F,
		-2.4878584E-06F, 0.0F
	};
	private static final float[] type8Range = {11.388F, 29.830F};
	private static final float[] type8Coefficients = {0.00017760210F, 0.013365891F,
		1.1882412E-05F};
	private static final float[] type8Poly = {0.0634935F, 74.365616F, -4.5452995F,
		0.61005485F, -0.057275683F, 0.0031672164F, -7.419013E-05F, 0.0F, 0.0F,
		0.0F, 40.34801F, 55.754894F, -0.3209736F, -0.0076212543F,
		0.0014530726F, -4.04745E-05F, 4.2555E-07F, 0.0F, 0.0F, 0.0F,
		537409.2F, -99553.97F, 7693.584F, -317.01468F, 7.350864F,
		-0.09095757F, 0.000469372F, 0.0F, 0.0F, 0.0F
	};
	/**
	 * All offsets stay -1 until initRegisters assigns them in the constructor.
	 */
	protected int inputRegister = -1;
	protected int outputRegister = -1;
	protected int typeRegister = -1;
	protected int flagRegister = -1;
	protected int filterRegister = -1;
	protected int statusRegister = -1;
	protected int coefficientARegister = -1;
	protected int coefficientBRegister = -1;
	protected int coefficientCRegister = -1;
	/**
	 * These defaults hold until setType runs. With them, clampLimits pins the input to 0 and the
	 * output to 100, because the input may not exceed maxLimit - 100.
	 */
	private int minLimit = 0;
	private int maxLimit = 100;


	/* Keeps input and output inside the range of the sensor type, at least 100 apart */
	private void clampLimits() {
		// Example for type 0 (limits -210 to 1200): an input of 1150 is above 1100, so it becomes
		// 1100. The output must then lie between 1200 and 1200, so it becomes 1200.
		if (getInput() < minLimit) {
			writeInput(minLimit, false);
		} else if (getInput() > maxLimit - 100) {
			writeInput(maxLimit - 100, false);
		}
		// This runs after the input check and reads the input again, so it compares against the
		// clamped input. The nested clampLimits call inside writeInput may already have corrected
		// the output.
		if (getOutput() < getInput() + 100) {
			writeOutput(getInput() + 100, false);
		} else if (getOutput() > maxLimit) {
			writeOutput(maxLimit, false);
		}
	}

	/* Writes the range, coefficient and polynomial tables of a sensor type */
	private boolean loadCurve(float[] range, float[] coefficients, float[] poly) {
		boolean isValid = false;
		// If any table length is wrong, no register is written and false is returned.
		if (range.length == 2 && coefficients.length == 3 && poly.length == 30) {
			for (int i = 0; i < 2; i++) {
				// Floats are 4 bytes apart. The range goes to 196 and 200, the coefficients to 204
				// through 212, and the polynomial to 76 through 192, ending just before the range
				// table.
				writeFloat(coefficientARegister + i * 4, range[i]);
			}
			for (int i = 0; i < 3; i++) {
				writeFloat(coefficientBRegister + i * 4, coefficients[i]);
			}
			for (int i = 0; i < 30; i++) {
				writeFloat(coefficientCRegister + i * 4, poly[i]);
			}
			isValid = true;
		}
		return isValid;
	}

	private void writeInput(int value, boolean requested) {
		// Each write re-runs clampLimits. That call may write the input or output again and
		// recurse once more, until both values satisfy the limits.
		setWord(inputRegister, value);
		clampLimits();
	}

	private void writeOutput(int value, boolean requested) {
		setWord(outputRegister, value);
		clampLimits();
	}

	private void initRegisters() {
		// These offsets and bits feed fields inherited from ModeSettings. Setting valueFIndex to
		// -1 goes together with switching value F off in the parent.
		valueAIndex = 46;
		valueBIndex = 50;
		valueDIndex = 54;
		valueCIndex = 58;
		valueEIndex = 62;
		autoModeBit = 70;
		lockBit = 71;
		valueFIndex = -1;
		super.setValueFEnabled(false);
		coefficientARegister = 196;
		coefficientBRegister = 204;
		coefficientCRegister = 76;
		inputRegister = 42;
		outputRegister = 44;
		typeRegister = 67;
		flagRegister = 68;
		filterRegister = 69;
		statusRegister = 216;
		// The spans cover the input and output words at 42 and 44, the type, flag and filter bytes
		// at 67 to 69, the polynomial table from 76, and the range and coefficient tables at 196.
		// The status span at 216 is registered for reading only.
		addReadRequest(10, 16);
		addReadRequest(42, 15);
		addReadRequest(76, 30);
		addReadRequest(136, 30);
		addReadRequest(196, 10);
		addReadRequest(216, 2);
		addWriteRequest(10, 16);
		addWriteRequest(42, 15);
		addWriteRequest(76, 30);
		addWriteRequest(136, 30);
		addWriteRequest(196, 10);
		// Reading starts only after every span has been registered.
		super.startReading();
	}

	public ThermocoupleModule(DeviceData deviceData) {
		super(deviceData);
		initRegisters();
	}

	public int getInput() {
		// The value is read as signed because several types allow negative limits, down to -210.
		return getSignedWord(inputRegister);
	}

	public boolean isInputReady() {
		return isWordSynced(inputRegister);
	}

	public int getOutput() {
		return getSignedWord(outputRegister);
	}

	public boolean isOutputReady() {
		return isWordSynced(outputRegister);
	}

	public boolean isFilterSet() {
		return isByteSynced(filterRegister);
	}

	public int getFilter() {
		return getByte(filterRegister);
	}

	public int getFilterTime() {
		// The filter byte is clamped to 1 to 50 by setFilter, so this yields 120 for a filter of 1
		// and 6000 for a filter of 50.
		return 2 * getFilter() * 60;
	}

	public boolean isTypeValid() {
		return isByteSynced(typeRegister);
	}

	public int getType() {
		return getByte(typeRegister);
	}

	public boolean isFlagSet() {
		// Bit 0 of the flag byte is the same bit that setAutoMode writes.
		return isSynced(flagRegister, (byte) 0);
	}

	public boolean isFlagLocked() {
		return getBit(flagRegister, (byte) 0);
	}

	public void setType(int value) {
		// Out-of-range types are clamped rather than rejected. For example, -3 becomes 0 and 12
		// becomes 8.
		if (value < 0) {
			value = 0;
		} else if (value > 8) {
			value = 8;
		}
		setByte(typeRegister, value);
		// The limits are set before the tables are loaded and before clampLimits runs at the end,
		// so the clamp uses the new type's range.
		switch (value) {
		case 0:
			minLimit = -210;
			maxLimit = 1200;
			loadCurve(type0Range, type0Coefficients, type0Poly);
			break;
		case 1:
			minLimit = -200;
			maxLimit = 1372;
			loadCurve(type1Range, type1Coefficients, type1Poly);
			break;
		case 2:
			minLimit = -200;
			maxLimit = 1000;
			loadCurve(type2Range, type2Coefficients, type2Poly);
			break;
		case 3:
			minLimit = -200;
			maxLimit = 1300;
			loadCurve(type3Range, type3Coefficients, type3Poly);
			break;
		case 4:
			minLimit = 250;
			maxLimit = 1768;
			loadCurve(type4Range, type4Coefficients, type4Poly);
			break;
		case 5:
			minLimit = -50;
			maxLimit = 1664;
			loadCurve(type5Range, type5Coefficients, type5Poly);
			break;
		case 6:
			minLimit = -200;
			maxLimit = 400;
			loadCurve(type6Range, type6Coefficients, type6Poly);
			break;
		case 7:
			minLimit = 250;
			maxLimit = 1820;
			loadCurve(type7Range, type7Coefficients, type7Poly);
			break;
		case 8:
			minLimit = 0;
			maxLimit = 2320;
			loadCurve(type8Range, type8Coefficients, type8Poly);
			break;
		default:
			setType(0);
			break;
		}
		// A narrower new range pulls the current input and output into it. For example, switching
		// to type 6 (maxLimit 400) turns an output of 1000 into 400.
		clampLimits();
	}

	@Override
	public long getPasswordLimit() {
		// Bits 1 and 2 of the word two bytes past the status offset become bits 17 and 18 of the
		// result, above the low 16 bits of the status word. For example, a high word of 7 and a
		// low word of 0xFFFF give 6 << 16 + 65535 = 458751.
		return ((long) (getShadowWord(statusRegister + 2) & 6) << 16) + (getShadowWord(statusRegister) & 0xffff);
	}

	public void setInputValue(int value) {
		writeInput(value, true);
	}

	public void setAutoMode(boolean value) {
		setBit(flagRegister, (byte) 0, value);
	}

	@Override
	public ModuleBaseView createView(Context context) {
		return new ThermoInputView(context, this);
	}

	public void setOutput(int value) {
		writeOutput(value, true);
	}

	public void setFilter(int value) {
		// A filter of 0 is stored as 1, and anything above 50 is stored as 50.
		if (value < 1) {
			value = 1;
		} else if (value > 50) {
			value = 50;
		}
		setByte(filterRegister, value);
	}

}
