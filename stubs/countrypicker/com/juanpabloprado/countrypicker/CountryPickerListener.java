// Small replacement of the country picker's listener: told the picked country's name and code.
package com.juanpabloprado.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
