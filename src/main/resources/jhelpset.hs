<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
	<title>Universal Interface Demonstration Software Help</title>
	<maps>
		<homeID>overview</homeID>
		<mapref location="jhelpmap.jhm"/>
	</maps>
</helpset>
