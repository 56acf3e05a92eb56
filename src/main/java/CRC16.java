/*
 * CRC-16 (polynomial 0x8005) calculation for Java
 */
public class CRC16 {
	/**
	 * Running 16-bit register. Each nextByte call folds one more byte into it, and getChecksum
	 * reads it without resetting it, so one instance covers exactly one byte sequence.
	 */
	short checksum;

	/**
	 * The seed is the register's starting value. CommandPacket passes 0xFFFF cast to short, which
	 * is -1. A different seed gives a different checksum for the same bytes, so sender and
	 * receiver must use the same one.
	 */
	public CRC16(short seed) {
		checksum = seed;
	}

	/**
	 * Advances the register by one byte with a single lookup. The register's top byte is XORed
	 * with the data byte to pick a table entry, and that entry is XORed into the register shifted
	 * left by eight. The result depends only on the two arguments.
	 */
	private short crc16(short crc, byte data) {
		// The table is rebuilt on every call, costing 255 stores per byte. Entry 0 is never
		// assigned, so it keeps Java's default of 0.
		final int crcTable[] = new int[256];
		crcTable[1] = 32773;
		crcTable[2] = 32783;
		crcTable[3] = 10;
		crcTable[4] = 32795;
		crcTable[5] = 30;
		crcTable[6] = 20;
		crcTable[7] = 32785;
		crcTable[8] = 32819;
		crcTable[9] = 54;
		crcTable[10] = 60;
		crcTable[11] = 32825;
		crcTable[12] = 40;
		crcTable[13] = 32813;
		crcTable[14] = 32807;
		crcTable[15] = 34;
		crcTable[16] = 32867;
		crcTable[17] = 102;
		crcTable[18] = 108;
		crcTable[19] = 32873;
		crcTable[20] = 120;
		crcTable[21] = 32893;
		crcTable[22] = 32887;
		crcTable[23] = 114;
		crcTable[24] = 80;
		crcTable[25] = 32853;
		crcTable[26] = 32863;
		crcTable[27] = 90;
		crcTable[28] = 32843;
		crcTable[29] = 78;
		crcTable[30] = 68;
		crcTable[31] = 32833;
		crcTable[32] = 32963;
		crcTable[33] = 198;
		crcTable[34] = 204;
		crcTable[35] = 32969;
		crcTable[36] = 216;
		crcTable[37] = 32989;
		crcTable[38] = 32983;
		crcTable[39] = 210;
		crcTable[40] = 240;
		crcTable[41] = 33013;
		crcTable[42] = 33023;
		crcTable[43] = 250;
		crcTable[44] = 33003;
		crcTable[45] = 238;
		crcTable[46] = 228;
		crcTable[47] = 32993;
		crcTable[48] = 160;
		crcTable[49] = 32933;
		crcTable[50] = 32943;
		crcTable[51] = 170;
		crcTable[52] = 32955;
		crcTable[53] = 190;
		crcTable[54] = 180;
		crcTable[55] = 32945;
		crcTable[56] = 32915;
		crcTable[57] = 150;
		crcTable[58] = 156;
		crcTable[59] = 32921;
		crcTable[60] = 136;
		crcTable[61] = 32909;
		crcTable[62] = 32903;
		crcTable[63] = 130;
		crcTable[64] = 33155;
		crcTable[65] = 390;
		crcTable[66] = 396;
		crcTable[67] = 33161;
		crcTable[68] = 408;
		crcTable[69] = 33181;
		crcTable[70] = 33175;
		crcTable[71] = 402;
		crcTable[72] = 432;
		crcTable[73] = 33205;
		crcTable[74] = 33215;
		crcTable[75] = 442;
		crcTable[76] = 33195;
		crcTable[77] = 430;
		crcTable[78] = 420;
		crcTable[79] = 33185;
		crcTable[80] = 480;
		crcTable[81] = 33253;
		crcTable[82] = 33263;
		crcTable[83] = 490;
		crcTable[84] = 33275;
		crcTable[85] = 510;
		crcTable[86] = 500;
		crcTable[87] = 33265;
		crcTable[88] = 33235;
		crcTable[89] = 470;
		crcTable[90] = 476;
		crcTable[91] = 33241;
		crcTable[92] = 456;
		crcTable[93] = 33229;
		crcTable[94] = 33223;
		crcTable[95] = 450;
		crcTable[96] = 320;
		crcTable[97] = 33093;
		crcTable[98] = 33103;
		crcTable[99] = 330;
		crcTable[100] = 33115;
		crcTable[101] = 350;
		crcTable[102] = 340;
		crcTable[103] = 33105;
		crcTable[104] = 33139;
		crcTable[105] = 374;
		crcTable[106] = 380;
		crcTable[107] = 33145;
		crcTable[108] = 360;
		crcTable[109] = 33133;
		crcTable[110] = 33127;
		crcTable[111] = 354;
		crcTable[112] = 33059;
		crcTable[113] = 294;
		crcTable[114] = 300;
		crcTable[115] = 33065;
		crcTable[116] = 312;
		crcTable[117] = 33085;
		crcTable[118] = 33079;
		crcTable[119] = 306;
		crcTable[120] = 272;
		crcTable[121] = 33045;
		crcTable[122] = 33055;
		crcTable[123] = 282;
		crcTable[124] = 33035;
		crcTable[125] = 270;
		crcTable[126] = 260;
		crcTable[127] = 33025;
		crcTable[128] = 33539;
		crcTable[129] = 774;
		crcTable[130] = 780;
		crcTable[131] = 33545;
		crcTable[132] = 792;
		crcTable[133] = 33565;
		crcTable[134] = 33559;
		crcTable[135] = 786;
		crcTable[136] = 816;
		crcTable[137] = 33589;
		crcTable[138] = 33599;
		crcTable[139] = 826;
		crcTable[140] = 33579;
		crcTable[141] = 814;
		crcTable[142] = 804;
		crcTable[143] = 33569;
		crcTable[144] = 864;
		crcTable[145] = 33637;
		crcTable[146] = 33647;
		crcTable[147] = 874;
		crcTable[148] = 33659;
		crcTable[149] = 894;
		crcTable[150] = 884;
		crcTable[151] = 33649;
		crcTable[152] = 33619;
		crcTable[153] = 854;
		crcTable[154] = 860;
		crcTable[155] = 33625;
		crcTable[156] = 840;
		crcTable[157] = 33613;
		crcTable[158] = 33607;
		crcTable[159] = 834;
		crcTable[160] = 960;
		crcTable[161] = 33733;
		crcTable[162] = 33743;
		crcTable[163] = 970;
		crcTable[164] = 33755;
		crcTable[165] = 990;
		crcTable[166] = 980;
		crcTable[167] = 33745;
		crcTable[168] = 33779;
		crcTable[169] = 1014;
		crcTable[170] = 1020;
		crcTable[171] = 33785;
		crcTable[172] = 1000;
		crcTable[173] = 33773;
		crcTable[174] = 33767;
		crcTable[175] = 994;
		crcTable[176] = 33699;
		crcTable[177] = 934;
		crcTable[178] = 940;
		crcTable[179] = 33705;
		crcTable[180] = 952;
		crcTable[181] = 33725;
		crcTable[182] = 33719;
		crcTable[183] = 946;
		crcTable[184] = 912;
		crcTable[185] = 33685;
		crcTable[186] = 33695;
		crcTable[187] = 922;
		crcTable[188] = 33675;
		crcTable[189] = 910;
		crcTable[190] = 900;
		crcTable[191] = 33665;
		crcTable[192] = 640;
		crcTable[193] = 33413;
		crcTable[194] = 33423;
		crcTable[195] = 650;
		crcTable[196] = 33435;
		crcTable[197] = 670;
		crcTable[198] = 660;
		crcTable[199] = 33425;
		crcTable[200] = 33459;
		crcTable[201] = 694;
		crcTable[202] = 700;
		crcTable[203] = 33465;
		crcTable[204] = 680;
		crcTable[205] = 33453;
		crcTable[206] = 33447;
		crcTable[207] = 674;
		crcTable[208] = 33507;
		crcTable[209] = 742;
		crcTable[210] = 748;
		crcTable[211] = 33513;
		crcTable[212] = 760;
		crcTable[213] = 33533;
		crcTable[214] = 33527;
		crcTable[215] = 754;
		crcTable[216] = 720;
		crcTable[217] = 33493;
		crcTable[218] = 33503;
		crcTable[219] = 730;
		crcTable[220] = 33483;
		crcTable[221] = 718;
		crcTable[222] = 708;
		crcTable[223] = 33473;
		crcTable[224] = 33347;
		crcTable[225] = 582;
		crcTable[226] = 588;
		crcTable[227] = 33353;
		crcTable[228] = 600;
		crcTable[229] = 33373;
		crcTable[230] = 33367;
		crcTable[231] = 594;
		crcTable[232] = 624;
		crcTable[233] = 33397;
		crcTable[234] = 33407;
		crcTable[235] = 634;
		crcTable[236] = 33387;
		crcTable[237] = 622;
		crcTable[238] = 612;
		crcTable[239] = 33377;
		crcTable[240] = 544;
		crcTable[241] = 33317;
		crcTable[242] = 33327;
		crcTable[243] = 554;
		crcTable[244] = 33339;
		crcTable[245] = 574;
		crcTable[246] = 564;
		crcTable[247] = 33329;
		crcTable[248] = 33299;
		crcTable[249] = 534;
		crcTable[250] = 540;
		crcTable[251] = 33305;
		crcTable[252] = 520;
		crcTable[253] = 33293;
		crcTable[254] = 33287;
		crcTable[255] = 514;

		// Both crc >> 8 and the byte promotion sign-extend, so only the & 255 keeps the index
		// within 0..255. The short cast then drops every bit above sixteen. Example: crc 0x1234
		// and data 0x56 give index (0x12 ^ 0x56) & 255 = 0x44 = 68, and the new register is 0x3400
		// XOR crcTable[68]. With crc -1 and data 0, (-1 ^ 0) & 255 selects entry 255.
		return (short) ((crc << 8) ^ crcTable[((crc >> 8) ^ data) & 255]);
	}

	/**
	 * Bytes must be fed in the same order on both sides, because swapping two bytes changes the
	 * result.
	 */
	public void nextByte(byte data) {
		checksum = crc16(checksum, data);
	}

	/**
	 * The value is a signed short. Callers who want 0..65535 mask it with 0xFFFF, as
	 * CommandPacket.toString does.
	 */
	public short getChecksum() {
		return checksum;
	}
}
