/*
 * Checks the two check digits of CPF and CNPJ numbers, and the shape of an e-mail address.
 */
package util;

public class ValidateUtil {

	private static final int[] pesoCPF = { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 };
	private static final int[] pesoCNPJ = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

	/**
	 * Weights line up with the right end of peso, so 9 CPF digits use weights 10..2 and 10 digits
	 * use 11..2. A remainder of 0 or 1 gives 0; otherwise the digit is 11 minus the remainder. For
	 * example, "111444777" sums to 162, 162 % 11 = 8, so the digit is 3; "1114447773" sums to 204,
	 * remainder 6, so the digit is 5, giving "11144477735".
	 */
	private static int calcularDigito(String str, int[] peso) {
		int soma = 0;
		for (int indice = str.length() - 1, digito; indice >= 0; indice--) {
			digito = Integer.parseInt(str.substring(indice, indice + 1));
			soma += digito * peso[peso.length - str.length() + indice];
		}
		soma = 11 - soma % 11;
		return soma > 9 ? 0 : soma;
	}

	/**
	 * Expects 11 unformatted digits. A non-digit in the first nine characters throws
	 * NumberFormatException instead of returning false.
	 */
	public static boolean isValidCPF(String cpf) {
		if ((cpf == null) || (cpf.length() != 11))
			return false;

		Integer digito1 = calcularDigito(cpf.substring(0, 9), pesoCPF);
		Integer digito2 = calcularDigito(cpf.substring(0, 9) + digito1, pesoCPF);
		return cpf.equals(cpf.substring(0, 9) + digito1.toString() + digito2.toString());
	}

	/**
	 * Expects 14 digits with no punctuation; a non-digit in the first twelve characters throws
	 * NumberFormatException.
	 */
	public static boolean isValidCNPJ(String cnpj) {
		if ((cnpj == null) || (cnpj.length() != 14))
			return false;

		Integer digito1 = calcularDigito(cnpj.substring(0, 12), pesoCNPJ);
		Integer digito2 = calcularDigito(cnpj.substring(0, 12) + digito1, pesoCNPJ);
		return cnpj.equals(cnpj.substring(0, 12) + digito1.toString() + digito2.toString());
	}

	public static boolean isValidEmail(String email) {
		return email.matches("^[a-z].*\\w@[a-z]{3,}\\.([a-z]{2,4}\\.)?[a-z]{2,4}(\\.[a-z]{2})?$");
	}
}
