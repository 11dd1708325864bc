/*
 * Describes one input field as a JAXB-bound "field" element whose name, use, operator, operand,
 * type and mode attributes arrive through the annotated setters. The operand setter normalises its
 * input against the current operator. For that reason the public constructor assigns operator
 * before operand.
 */
package galnoza;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
public final class FieldDefinition {
    String name = null;
    String value = null;

    String use = null;

    String operator = null;
    String operand = null;

    String type = null;

    String mode = null;
    
    
    /**
     * JAXB needs a no-argument constructor, so this one is kept private. value starts as "", so
     * isValueEmpty reports true until a value is set.
     */
    private FieldDefinition() {
        super();
        this.value = "";
    }

    public FieldDefinition(String name, String value, String use, String operator, String operand, String type, String mode) {
        this();
        this.name = name;
        this.value = value;
        this.use = use;
        this.operator = operator;
        this.setOperand(operand);
        this.type = type;
        this.mode = mode;
    }        

    @XmlAttribute(name = "name")
    public final void setName(String name) {
        this.name = name;
    }
    public final String getName() {
        return name;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    @XmlAttribute(name = "use")
    public final void setUse(String use) {
        this.use = use;
    }

    public final String getUse() {
        return use;
    }
    
    @XmlAttribute(name = "operator")
    public final void setOperator(String operator) {
        this.operator = operator;
    }

    public final String getOperator() {
        return operator;
    }

    @XmlAttribute(name = "operand")
    public final void setOperand(String operand) {
        // A "none" operator forces the operand to "none" whatever is passed, so this check relies
        // on operator being set first.
        if ("none".equals(operator)) {
            this.operand = "none";
            return;
        }
        
        this.operand = operand;
        // accept a decimal comma as decimal point
        if (operand.contains(",")) {
            // A comma becomes a dot only when the result parses as a double: "3,5" becomes "3.5",
            // while "1,2,3" gives "1.2.3", which fails to parse, so the operand stays "1,2,3".
            try {
                String interOperand = operand.replace(",", ".");
                Double.parseDouble(interOperand);
                this.operand = interOperand;
            } catch (NumberFormatException nfe) {
                ;
            }
        }
    }
    public final String getOperand() {
        return operand;
    }
    
    
    @XmlAttribute(name = "type")
    public final void setType(String type) {
        this.type = type;
    }
    public final String getType() {
        return type;
    }
    
    @XmlAttribute(name = "mode")
    public final void setMode(String mode) {
        this.mode = mode;
    }
    public final String getMode() {
        return mode;
    }
    
    public final boolean isValueEmpty() {
        // Only the empty string counts as empty; a null value returns false.
        return "".equals(this.value);
    }
}
