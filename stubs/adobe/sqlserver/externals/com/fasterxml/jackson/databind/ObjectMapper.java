// Stand-in for the JDBC driver's shaded copy of Jackson's ObjectMapper: the real Jackson one.
package adobe.sqlserver.externals.com.fasterxml.jackson.databind;

public class ObjectMapper extends com.fasterxml.jackson.databind.ObjectMapper {
}
