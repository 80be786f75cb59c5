/*
 * Builds, once at class initialisation, a static table from numeric item type ids to display
 * names, which other code reads through itemNames. The static block also builds four keypad
 * character tables as local variables, and they are discarded when the block ends.
 */
import java.util.Hashtable;

public final class ItemNames
{

    /**
     * All data is static; instances carry no state.
     */
    public ItemNames()
    {
    }

    /**
     * Boxes the id as an Integer, so lookups must also use an Integer of the same value;
     * registering an id twice keeps only the later name.
     */
    private static final void putItemName(int itemTypeId, String s)
    {
        itemNames.put(new Integer(itemTypeId), s);
    }

    /**
     * Maps Integer ids to String names; an id never registered gives null from get.
     */
    static final Hashtable itemNames = new Hashtable();

    static 
    {
        // Ids run consecutively from 32768 to 32810; further groups start at 53248, 53376 and
        // 60160 and go upward, with gaps where no name is listed.
        putItemName(32768, "Ягоды");
        putItemName(32769, "Аспера");
        putItemName(32770, "Хворост");
        putItemName(32771, "Каменный топор");
        putItemName(32772, "Дрова");
        putItemName(32773, "Хлопок");
        putItemName(32774, "Кирка");
        putItemName(32775, "Руда");
        putItemName(32776, "Железо");
        putItemName(32777, "Рыба 1");
        putItemName(32778, "Рыба 2");
        // Names need not be unique: 32779 to 32781 share one name, so a name cannot be mapped back
        // to a single id.
        putItemName(32779, "Рыба");
        putItemName(32780, "Рыба");
        putItemName(32781, "Рыба");
        putItemName(32782, "Простая удочка");
        putItemName(32783, "Улучшенная удочка");
        putItemName(32784, "Удочка");
        putItemName(32785, "Удочка2");
        putItemName(32786, "Большая удочка");
        putItemName(32787, "Червяк");
        putItemName(32788, "Приманка1");
        putItemName(32789, "Приманка2");
        putItemName(32790, "Приманка3");
        putItemName(32791, "Приманка4");
        putItemName(32792, "Жареная рыба");
        putItemName(32793, "Гранус");
        putItemName(32794, "Мола");
        putItemName(32795, "Лепешка");
        putItemName(32796, "Цветок");
        putItemName(32797, "Листья");
        putItemName(32798, "Кол");
        putItemName(32799, "Камни");
        putItemName(32800, "Кол кам.");
        putItemName(32801, "Мясо");
        putItemName(32802, "Шкура");
        putItemName(32803, "Яйцо");
        putItemName(32804, "Зеленая нить");
        putItemName(32805, "Жар.мясо");
        putItemName(32806, "Лук");
        putItemName(32807, "Глина");
        putItemName(32808, "Железный топор");
        putItemName(32809, "Кирпич");
        putItemName(32810, "Мусор");
        putItemName(53248, "Первобытная м.");
        putItemName(53249, "Древняя военная");
        putItemName(53250, "Рыбак перв.м.");
        putItemName(53251, "Фермер м.");
        putItemName(53252, "Кам.рабочий");
        putItemName(53253, "Охотник");
        putItemName(53254, "Зверовод");
        putItemName(53255, "Дровосек");
        putItemName(53256, "Воин кол кам.");
        putItemName(53257, "Воин топор");
        putItemName(53258, "Рыбак м.");
        putItemName(53259, "Лучник");
        putItemName(53260, "Рудокоп");
        putItemName(53261, "Водитель");
        putItemName(53312, "Праздничная м.");
        putItemName(53376, "Первобытная ж.");
        putItemName(53377, "Фермер ж.");
        putItemName(53378, "Рыбак перв.ж.");
        putItemName(53379, "Красное платье");
        putItemName(53381, "Рыбак ж.");
        putItemName(53440, "Праздничная ж.");
        putItemName(60160, "Бык");
        putItemName(60161, "Плот");
        putItemName(60162, "Волга");
        putItemName(60288, "Табурет");
        putItemName(60672, "Земляной пол");
        putItemName(60673, "Плитка");
        putItemName(60686, "Новогодний пол");
        putItemName(60935, "Новогодняя стена");
        putItemName(61185, "Торговец 2");
        putItemName(61186, "Скупщик 2");
        putItemName(61189, "Продажа одежды");
        putItemName(61191, "Стол");
        // Another repeated name, already given to 60288.
        putItemName(61192, "Табурет");
        putItemName(61194, "Елка");
        putItemName(61197, "Разметка аспера");
        putItemName(61198, "Разметка хлопок");
        putItemName(61200, "Швейный набор");
        putItemName(61205, "Табличка");
        putItemName(61206, "Певец");
        putItemName(61208, "Костер");
        putItemName(61211, "Группа");
        putItemName(61214, "Печка");
        putItemName(61215, "Разметка гранус");
        putItemName(61216, "Арт камень");
        putItemName(61217, "Гриндер");
        putItemName(61222, "Закупка одежды");
        putItemName(61223, "Сундук");
        putItemName(61226, "Торговец 3");
        putItemName(61227, "Скупщик 3");
        putItemName(61230, "Торговец 1");
        putItemName(61231, "Скупщик 1");
        putItemName(61235, "Швейные инструменты");
        putItemName(61237, "Опрос");
        putItemName(61241, "Рабочий камень");
        putItemName(61242, "Питомец");
        putItemName(61243, "Художник");
        putItemName(61255, "Верфь");
        putItemName(61257, "Поющий Дед Мороз");
        putItemName(61376, "Лачуга");
        putItemName(61378, "Хижина");
        putItemName(61382, "Кирпичный дом");
        putItemName(61388, "Таверна");
        putItemName(61390, "Шалаш");
        putItemName(61393, "Каменный дом");
        putItemName(61395, "Особняк");
        putItemName(61397, "Дом");
        putItemName(61399, "Шалаш полиции");
        putItemName(61440, "Монеты");
        putItemName(61441, "Золотые");
        // Keypad letter groups (Latin and Cyrillic, lower and upper case); built but not used here
        String keys[];
        String keysUpper[];
        String keysCyrillicLower[];
        String keysCyrillicUpper[];
        // Index i holds the characters for keypad key i; for keys 2 to 9 the letters come first
        // and the digit last, so index 2 cycles a, b, c, 2.
        keys = (new String[] {
            "0#", " 1.,!?/#:;)(*", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
        });
        keysUpper = (new String[] {
            "0#", " 1.,!?/#:;)(*", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
        });
        // Eleven entries against ten in the Latin tables; the last repeats key 2's letters without
        // its digit.
        keysCyrillicLower = (new String[] {
            "0#", " 1.,!?/#:;)(*", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0436\u04373",
            "\u0438\u0439\u043a\u043b4", "\u043c\u043d\u043e\u043f5", "\u0440\u0441\u0442\u04436",
            "\u0444\u0445\u0446\u04477", "\u0448\u0449\u044a\u044b8", "\u044c\u044d\u044e\u044f9",
            "\u0430\u0431\u0432"
        });
        // Upper-case counterpart of the table above, entry for entry.
        keysCyrillicUpper = (new String[] {
            "0#", " 1.,!?/#:;)(*", "\u0410\u0411\u0412\u04132", "\u0414\u0415\u0416\u04173",
            "\u0418\u0419\u041a\u041b4", "\u041c\u041d\u041e\u041f5", "\u0420\u0421\u0422\u04236",
            "\u0424\u0425\u0426\u04277", "\u0428\u0429\u042a\u042b8", "\u042c\u042d\u042e\u042f9",
            "\u0410\u0411\u0412"
        });
    }
}
