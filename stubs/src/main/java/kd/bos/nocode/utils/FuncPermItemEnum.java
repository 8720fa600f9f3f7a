// Stand-in for the platform's kd.bos.nocode.utils.FuncPermItemEnum: the function permissions of a form.
package kd.bos.nocode.utils;

public enum FuncPermItemEnum {

    view("47150e89000000ac", "view"),
    input("0=KX5+QOY3H2", "input"),
    edit("4715e1f1000000ac", "edit"),
    delete("4715a0df000000ac", "delete"),
    export("4730fc9f000003ae", "export"),
    impt("4730fc9f000004ae", "import");

    private final String id;

    private final String number;

    FuncPermItemEnum(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public static FuncPermItemEnum getById(String id) {
        for (FuncPermItemEnum item : values()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public static FuncPermItemEnum getByNum(String number) {
        for (FuncPermItemEnum item : values()) {
            if (item.number.equals(number)) {
                return item;
            }
        }
        return null;
    }
}
