import schema default element namespace "" at "order.xsd";
let $o := validate { doc("good.xml") }
return <total typed="{ data($o/order/item[1]/@qty) instance of xs:integer }">{ sum($o//item/@qty) }</total>
