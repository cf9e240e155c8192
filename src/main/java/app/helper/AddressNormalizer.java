/*
 * Rewrites addresses into a short form and cuts building parts back out. normalize picks the
 * "yandex" rules or, for any other type, the word rules; applyRules walks them by ruleIndex,
 * turning a marker plus number into a comma suffix from partSuffixes and abbreviating words on
 * each step. All methods share the address and ruleIndex fields, so each call starts from what the
 * previous one left.
 */
package app.helper;

public class AddressNormalizer {
	
	private int ruleIndex = 0;
	private String address = "";
	private static final String[] partSuffixes = new String[] {", корп. ", ", стр. ", ", д. "}; 
	
	
	private static final String[] yandexMatchPatterns = new String[] {".*[кК]\\d+.*", ".*[\u0441\u0421]\\d+.*"}; 
	private static final String[] yandexSplitPatterns = new String[] {"[кК]", "[\u0441\u0421]"}; 
	private static final String[] yandexReplacePatterns = new String[] {"[кК]\\d+.*", "[\u0441\u0421]\\d+.*"}; 
	
	
	private static final String[] otherMatchPatterns = new String[] {".*корпус\\s*\\d+.*", ".*строение\\s*\\d+.*"}; 
	private static final String[] otherSplitPatterns = new String[] {"\\s*корпус\\s*", "\\s*строение\\s*"}; 
	private static final String[] otherReplacePatterns = new String[] {"\\s*корпус\\s*\\d+.*", "\\s*строение\\s*\\d+.*"}; 
	
	
	private static final String[] partRemovePatterns = new String[] {".*(, корп. )", ".*(, стр. )"};
	private static final String[] partSplitPatterns = new String[] {",(.*)", ",(.*)"};

	
	/**
	 * Example with index 0: "ул. Ленина, д. 5, корп. 2, стр. 1" loses everything up to the last ",
	 * корп. ", then everything from the first comma, giving "2". Without the suffix it returns ""
	 * and leaves address unchanged.
	 */
	private String extractPart(int index) {
		String part = "";
		if (address.contains(partSuffixes[index])) {
			address = address.replaceFirst(partRemovePatterns[index], "");
			part = address.replaceFirst(partSplitPatterns[index],"");
			address = part;
		}
		return part;
	}
	
	
	private void applyRules(String[] matchPatterns, String[] splitPatterns, String[] replacePatterns) {
		// Stops once every rule has run; normalize resets ruleIndex to 0 first, or a second call
		// would stop here at once.
		if (ruleIndex == matchPatterns.length) return;
		String part;
		if(address.matches(matchPatterns [ruleIndex])) {
			String[] tt = address.split(splitPatterns[ruleIndex]);
			part = tt[tt.length - 1];
			// Example with the word rules: "Ленина 5 корпус 2" splits into ["Ленина 5", "2"] and
			// becomes "Ленина 5, корп. 2".
			address = address.replaceFirst(replacePatterns[ruleIndex], partSuffixes[ruleIndex] + part);
		}

		ruleIndex ++;

		// и прочая нормализация
		address = address.replace("Эльбанское городское поселение", "п. Эльбан");
		address = address.replace("Село ", "");
		address = address.replace("городское поселение", "г.");
		address = address.replace("сельское поселение", "п.");
		address = address.replace("проспект", "пр." );
		address = address.replace("пр-кт", "пр.");
		address = address.replace("микрорайон", "мкр.");
		address = address.replace("Микрорайон", "мкр.");
		address = address.replace("улица", "ул.");
		address = address.replace("переулок", "пер.");
		address = address.replace("шоссе", "ш.");
		address = address.replace("дорога", "дор.");

		applyRules(matchPatterns, splitPatterns, replacePatterns);
	}


	public String extractStructure(String address) {
		this.address = address;
		return extractPart(1);
	}


	public String extractCorpus(String address) {
		this.address = address;
		return extractPart(0);
	}


	public String normalize(String type, String address) {
		// A null address reworks the text left by the previous call.
		if (address != null) this.address = address;
		ruleIndex = 0;
		if (type.equals("yandex"))
			applyRules(yandexMatchPatterns, yandexSplitPatterns, yandexReplacePatterns);
		else
			applyRules(otherMatchPatterns, otherSplitPatterns, otherReplacePatterns);
		return this.address;
	}

}
